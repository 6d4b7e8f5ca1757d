/*
 * Builds IpeProperties from four sources, in this order: a classpath file that does not exist, a
 * file in a temporary directory, a missing file, and a file in that directory's config
 * subdirectory. The asserts show how the merge behaves: ipe.name comes from the later file, the
 * HTTP port comes from the earlier file alone, the HTTPS port and the token fall back to their
 * defaults, and a key found only in the last file is read with its type.
 */
package com.pelranix.things.interworking.ipe.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpePropertiesTest {

    @Test
    void aLaterSourceWinsAnAbsentOneIsSkippedAndAnAbsentKeyTakesItsDefault(@TempDir Path directory) throws Exception {
        Files.write(directory.resolve("application.properties"), Arrays.asList("server.http.port=9000", "ipe.name=first"));
        Files.createDirectory(directory.resolve("config"));
        Files.write(directory.resolve("config").resolve("application.properties"), Arrays.asList("ipe.name=second", "ipe.device.enabled=true"));

        IpeProperties properties = new IpeProperties(ServiceMode.STANDALONE,
                IpeProperties.classpathSource("nowhere", "application"),
                IpeProperties.fileSource(directory.toString(), "application"),
                IpeProperties.fileSource(directory.toString(), "absent"),
                IpeProperties.fileSource(directory.toString(), "config", "application"));

        // Both files set ipe.name, and the config file comes later in the list, so its value wins.
        assertEquals("second", properties.getName());
        assertEquals(9000, properties.getServerHttpPort());
        assertEquals(8443, properties.getServerHttpsPort());
        assertTrue(properties.getProperty("ipe.device.enabled", Boolean.class, false));
        assertNull(properties.getToken());
    }
}
