package com.pelranix.things.stubs;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * HttpService stand-in for the OSGi host example, over Jetty 8: a request goes to the servlet
 * registered under the longest alias that its path starts with. Servlets only, used as given.
 */
class JettyHttpService implements HttpService {

    private final Map<String, Servlet> servlets = new ConcurrentHashMap<>();

    JettyHttpService(int port) throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                for (String alias = request.getPathInfo(); !alias.isEmpty(); alias = alias.substring(0, alias.lastIndexOf('/'))) {
                    Servlet servlet = servlets.get(alias);
                    if (servlet != null) {
                        servlet.service(request, response);
                        return;
                    }
                }
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/*");
        Server server = new Server(port);
        server.setHandler(handler);
        server.start();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext context) {
        // A taken alias is replaced and the servlet not initialised; OSGi's HttpService throws
        // NamespaceException and calls init.
        servlets.put(alias, servlet);
    }

    @Override
    public void registerResources(String alias, String name, HttpContext context) {
        throw new UnsupportedOperationException("Servlets only");
    }

    @Override
    public void unregister(String alias) {
        // An unknown alias is ignored; OSGi's HttpService throws IllegalArgumentException.
        servlets.remove(alias);
    }

    @Override
    public HttpContext createDefaultHttpContext() {
        // Null here, unlike OSGi's HttpService, which returns a default context.
        return null;
    }
}
