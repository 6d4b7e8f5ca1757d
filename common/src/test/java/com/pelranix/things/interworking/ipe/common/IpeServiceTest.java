/*
 * Tests IpeService through a minimal subclass against an in-memory CSE. One test checks that a
 * second start finds the application entity and the configuration the first start stored. The
 * other checks that request primitives go through the activator into the servlet's routing. Before
 * each test, a properties file holding a random token is written to a temporary directory, and
 * start() builds a service from that file in OSGi mode. The configuration subclass adds a level
 * field so the stored configuration and the applied one can be compared.
 */
package com.pelranix.things.interworking.ipe.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;
import com.pelranix.things.interworking.ipe.common.properties.IpeProperties;
import com.pelranix.things.interworking.ipe.common.properties.ServiceMode;
import com.pelranix.things.onem2m_client.osgi.OsgiResourceFactory;
import com.pelranix.things.stubs.InMemoryCse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpeServiceTest {

    /**
     * One token for the whole class: each test's properties file carries it, and requests have to
     * send it to be let in.
     */
    private static final UUID TOKEN = UUID.randomUUID();

    public static class TestConfiguration extends IpeConfiguration {
        public int level = 1;
    }

    /**
     * Keeps the configuration handed to applyConfiguration, so a test can check what was applied
     * and not only what is stored.
     */
    private static class TestService extends IpeService<TestConfiguration> {

        TestConfiguration applied;

        @Override
        protected String getName() {
            return "test";
        }

        @Override
        protected TestConfiguration initConfiguration() {
            return new TestConfiguration();
        }

        @Override
        protected void applyConfiguration(TestConfiguration configuration) {
            applied = configuration;
        }
    }

    @TempDir
    Path directory;

    /**
     * JUnit makes a new instance for each test by default, so both starts inside one test share
     * this CSE, but separate tests do not.
     */
    private final InMemoryCse cse = new InMemoryCse("in-name");

    @BeforeEach
    void writeProperties() throws IOException {
        Files.write(directory.resolve("application.properties"), Collections.singletonList("ipe.token=" + TOKEN));
    }

    /**
     * Properties and a default configuration are set before initIpe, which receives that
     * configuration; the restart test shows that a configuration already stored on the CSE is the
     * one that ends up applied.
     */
    private TestService start() {
        TestService service = new TestService();
        service.setProperties(new IpeProperties(ServiceMode.OSGI, IpeProperties.fileSource(directory.toString(), "application")));
        service.setConfiguration(service.initConfiguration());
        service.initIpe(service.getConfiguration(), new OsgiResourceFactory("/in-name", cse));
        return service;
    }

    @Test
    void aRestartReusesTheAeAndTheConfigurationStoredOnIt() {
        TestService first = start();
        TestConfiguration configured = new TestConfiguration();
        configured.level = 5;
        first.setAndApplyConfiguration(configured);

        TestService second = start();
        assertEquals(first.getApplicationEntityRoot().getId(), second.getApplicationEntityRoot().getId());
        assertEquals(5, second.applied.level);
    }

    @Test
    void aRequestPrimitiveIsRoutedByItsOperationAndToken() {
        // An empty anonymous subclass is enough, since only the activator's primitive routing is
        // used and the service is put straight into its field.
        IpeActivator<TestConfiguration> activator = new IpeActivator<TestConfiguration>() {
        };
        activator.ipeService = start();
        // No router before the servlet is built
        assertEquals(ResponseStatusCode.BAD_REQUEST, execute(activator, "check_status", TOKEN, null).getResponseStatusCode());
        activator.ipeService.initHttpServlet();

        ResponsePrimitive status = execute(activator, "check_status", TOKEN, null);
        assertEquals(ResponseStatusCode.OK, status.getResponseStatusCode());
        assertTrue(status.getContent().contains("Hello!"));
        assertEquals("application/json", status.getContentType());
        // Whether the service answers 401 or 403 for a missing or wrong token, Response maps both
        // to ACCESS_DENIED.
        assertEquals(ResponseStatusCode.ACCESS_DENIED, execute(activator, "check_status", null, null).getResponseStatusCode());
        assertEquals(ResponseStatusCode.ACCESS_DENIED, execute(activator, "check_status", UUID.randomUUID(), null).getResponseStatusCode());
        assertEquals(ResponseStatusCode.NOT_FOUND, execute(activator, "unknown", TOKEN, null).getResponseStatusCode());

        // A truncated JSON body gives BAD_REQUEST, and the next line checks that level still has
        // its default of 1, so a failed configure leaves the configuration untouched.
        assertEquals(ResponseStatusCode.BAD_REQUEST, execute(activator, "configure", TOKEN, "{\"level\":").getResponseStatusCode());
        assertEquals(1, activator.ipeService.getConfiguration().level);
        assertEquals(ResponseStatusCode.OK, execute(activator, "configure", TOKEN, "{\"level\":7}").getResponseStatusCode());
        assertEquals(7, activator.ipeService.getConfiguration().level);
    }

    /**
     * Every call uses the same operation and target, so only the op value, the token and the body
     * vary. The token entry is left out when it is null, which is how the missing-token case is
     * built.
     */
    private ResponsePrimitive execute(IpeActivator<TestConfiguration> activator, String operation, UUID token, String content) {
        RequestPrimitive request = new RequestPrimitive();
        request.setOperation(RequestPrimitive.CREATE);
        request.setTo("test");
        request.getQueryStrings().put("op", new ArrayList<>(Collections.singletonList(operation)));
        if (token != null) {
            request.getQueryStrings().put("token", Collections.singletonList(token.toString()));
        }
        request.setContent(content);
        return activator.executePrimitiveRequest(request);
    }
}
