/*
 * Checks how DravedorEnvironmentImpl lays out its folders under an installation root and how it
 * builds the framework configuration from WEB-INF/config/Config.xml. A missing file throws
 * ERPException. Once the file exists, the configuration is built and the same instance is returned
 * on later calls.
 */
package info.dravedor.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.exception.ERPException;

public class DravedorEnvironmentImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void laysOutTheInstallationFolders() {
        File root = folder.getRoot();
        DravedorEnvironment environment = new DravedorEnvironmentImpl(root);
        assertEquals(root, environment.getDravedorDir());
        // All server folders sit under Project/Server: the base dir is WEB-INF inside the
        // DravedorERP container, with resource and tmp beside it and lib next to the container.
        assertEquals(new File(root, "Project/Server/DravedorERP/WEB-INF"), environment.getBaseDir());
        assertEquals(new File(root, "Project/Server/DravedorERP"), environment.getContainerDir());
        assertEquals(new File(root, "Project/Server/lib"), environment.getLibDir());
        assertEquals(new File(root, "Project/Server/DravedorERP/resource"), environment.getResourceDir());
        assertEquals(new File(root, "Project/Server/DravedorERP/tmp"), environment.getTmpDir());
    }

    @Test
    public void buildsTheFrameworkConfigurationOnce() throws Exception {
        DravedorEnvironment environment = new DravedorEnvironmentImpl(folder.getRoot());
        try {
            // The failure must not be remembered, because the call after the file is written has
            // to succeed.
            environment.getConfiguration();
            fail("Config.xml is missing");
        } catch (ERPException expected) {
        }
        File config = new File(environment.getBaseDir(), "config/Config.xml");
        config.getParentFile().mkdirs();
        // A minimal document whose root element is config is enough to build from.
        Files.write(config.toPath(), "<config/>".getBytes(StandardCharsets.UTF_8));

        Configuration configuration = environment.getConfiguration();
        assertEquals(config, configuration.getSource());
        assertEquals("config", configuration.getDocument().getRootElement().getName());
        // assertSame shows the built configuration is kept and handed out again.
        assertSame(configuration, environment.getConfiguration());
    }
}
