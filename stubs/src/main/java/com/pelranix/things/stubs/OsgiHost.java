package com.pelranix.things.stubs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.om2m.core.service.CseService;
import org.eclipse.om2m.interworking.service.InterworkingService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.http.HttpService;

/**
 * OSGi host stand-in (OM2M's host cannot be had here): starts an embedded Felix framework, offers
 * the in-memory CSE as CseService and a Jetty HttpService, and starts the bundle activator named on
 * the command line with the framework's bundle context. The CSE is served over the oneM2M HTTP
 * binding, and the requests for an IPE's point of access go to its InterworkingService as request
 * primitives. On exit the activator is stopped.
 * OsgiHost ACTIVATOR_CLASS [CSE port, 8282] [HttpService port, 8080]
 */
public class OsgiHost {

    public static void main(String[] args) throws Exception {
        int csePort = args.length > 1 ? Integer.parseInt(args[1]) : 8282;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        BundleActivator activator = (BundleActivator) Class.forName(args[0]).newInstance();
        BundleContext context = start(activator, csePort, httpPort);
        System.out.println("OSGi host: CSE on http://localhost:" + csePort + "/in-name, HttpService on port " + httpPort);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                activator.stop(context);
                ((Framework) context.getBundle()).stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    public static BundleContext start(BundleActivator activator, int csePort, int httpPort) throws Exception {
        // The activator reads both as URIs, as Equinox sets them
        System.setProperty("osgi.install.area", new File(".").toURI().toString());
        System.setProperty("osgi.configuration.area", new File("configuration").toURI().toString());

        Map<String, String> configuration = new HashMap<>();
        configuration.put(Constants.FRAMEWORK_STORAGE, "felix-cache");
        configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(configuration);
        framework.start();
        BundleContext context = framework.getBundleContext();

        InMemoryCse cse = new InMemoryCse("in-name");
        context.registerService(CseService.class, cse, null);
        context.registerService(HttpService.class, new JettyHttpService(httpPort), null);
        InMemoryCse.serve(request -> {
            ServiceReference<InterworkingService> reference = context.getServiceReference(InterworkingService.class);
            if (reference != null) {
                InterworkingService ipe = context.getService(reference);
                String path = ipe.getAPOCPath();
                if (request.getTo().equals(path) || request.getTo().startsWith(path + "/")) {
                    return ipe.doExecute(request);
                }
            }
            return cse.doRequest(request);
        }, csePort);

        activator.start(context);
        return context;
    }
}
