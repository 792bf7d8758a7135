/*
 * Tests Configuration, which keeps its settings in static state. initConfiguration(Map) installs
 * the caller's map itself: setters write into that map, and getters see changes made to it at
 * once. Loading a settings file merges its Property elements into the current map, and saving
 * writes conf/environment.cfg under BasePath. Each test starts from setUp's map, with BasePath
 * pointing at a fresh temporary folder.
 */
package info.dravedor.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.util.Dom4jUtil;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Map<String, String> settings;

    @Before
    public void setUp() {
        // Later assertions derive every port, URL and service name from PortPrefix 81, RemoteHost
        // and the database entries.
        settings = new HashMap<String, String>();
        settings.put("BasePath", folder.getRoot().getAbsolutePath());
        settings.put("PortPrefix", "81");
        settings.put("database.type", "MySQL");
        settings.put("database.host", "db.example");
        settings.put("database.port", "3306");
        settings.put("database.name", "erp");
        settings.put("database.username", "erp");
        settings.put("database.password", "secret");
        settings.put("RemoteHost", "erp.example");
        settings.put("tomcat.username", "admin");
        settings.put("tomcat.password", "tomcat");
        settings.put("adminEmail", "admin@erp.example");
        settings.put("SystemType", "standard");
        settings.put("FlashType", "flash");
        Configuration.initConfiguration(settings);
    }

    private File settingsFile(String databaseType) throws Exception {
        File file = folder.newFile("environment.cfg");
        // The spaces around BasePath must be trimmed on load, and the element that is not a
        // Property must be skipped.
        String xml = "<environment-configuration>"
                + "<Property name=\"BasePath\"> " + folder.getRoot() + " </Property>"
                + "<Property name=\"PortPrefix\">82</Property>"
                + "<Property name=\"database.type\">" + databaseType + "</Property>"
                + "<Other name=\"ignored\">x</Other>"
                + "</environment-configuration>";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void loadsTheSettingsFile() throws Exception {
        Configuration.initConfiguration(settingsFile("Inner"));
        assertEquals(folder.getRoot().getAbsolutePath(), Configuration.getBasePath());
        assertEquals("82", Configuration.getPortPrefix());
        // getDatabaseType2 turns the text Inner into the matching enum constant.
        assertEquals(DatabaseType.Inner, Configuration.getDatabaseType2());
        // merged into the settings already there
        assertEquals("erp.example", Configuration.getRemoteHost());
        assertFalse(settings.containsKey("ignored"));
    }

    @Test
    public void unsupportedDatabaseTypeIsRefused() throws Exception {
        try {
            Configuration.initConfiguration(settingsFile("Oracle"));
            fail("Oracle is not a supported database");
        } catch (RuntimeException expected) {
            // The refusal wraps the underlying error, and the cause's message names the rejected
            // value.
            assertTrue(expected.getCause().getMessage().contains("Oracle"));
        }
    }

    @Test
    public void takesSettingsFromAMapAndSetsSingleOnes() {
        Configuration.setPortPrefix("90");
        Configuration.setDatabaseHost("db2.example");
        Configuration.setRemoteHost("erp2.example");
        // The setter wrote into the very map passed to initConfiguration.
        assertEquals("90", settings.get("PortPrefix"));
        assertEquals("db2.example", Configuration.getDatabaseHost());
        assertEquals("erp2.example", Configuration.getRemoteHost());
    }

    @Test
    public void derivesPortsUrlsHomesAndServiceNames() {
        // Each port is PortPrefix followed by a two-digit offset: with prefix 81, Tomcat gets 8101
        // to 8105, the web server 8106, the designer URL 8107, the ERP URL 8108 and RMI 8109.
        assertEquals("8101", Configuration.getTomcatPort());
        assertEquals("8102", Configuration.getTomcatDebugPort());
        assertEquals("8103", Configuration.getTomcatServerPort());
        assertEquals("8104", Configuration.getTomcatAJPPort());
        assertEquals("8105", Configuration.getTomcatRedirectPort());
        assertEquals("8106", Configuration.getWebServerPort());
        assertEquals("8109", Configuration.getRMIPort());
        assertEquals("http://erp.example:8108", Configuration.getERPURL());
        assertEquals("http://erp.example:8107", Configuration.getDesignerURL());
        String base = folder.getRoot().getAbsolutePath();
        // Homes are fixed folders under BasePath, and each service name is the product name plus
        // the prefix, so Tomcat-81 for prefix 81.
        assertEquals(new File(base, "Java/jdk").getPath(), Configuration.getJavaHome());
        assertEquals(new File(base, "Tomcat").getPath(), Configuration.getTomcatHome());
        assertEquals(new File(base, "Apache").getPath(), Configuration.getWebServerHome());
        assertEquals(new File(base, "conf"), Configuration.getConfDirectory());
        assertEquals("Tomcat-81", Configuration.getTomcatServiceName());
        assertEquals("Apache-81", Configuration.getWebServiceName());
        assertEquals("MySQL-81", Configuration.getMySQLServiceName());
        assertFalse(Configuration.isMiniInstall());
        // InstallMode is read when asked: with no entry the install is not mini, and mini makes it
        // so.
        settings.put("InstallMode", "mini");
        assertTrue(Configuration.isMiniInstall());
    }

    @Test
    public void derivesTheDatabaseConnectionForEachType() {
        assertEquals("com.mysql.jdbc.Driver", Configuration.getDatabaseDriveClass());
        assertEquals("jdbc:mysql://db.example:3306/erp", Configuration.getDatabaseURL());
        // An external MySQL server has no MySQL home inside the installation.
        assertEquals("", Configuration.getMySQLHome());

        settings.put("database.type", "Inner");
        assertEquals("com.mysql.jdbc.Driver", Configuration.getDatabaseDriveClass());
        // Inner keeps the host but ignores database.port and uses the prefix with offset 00, so
        // prefix 81 gives 8100; its home is BasePath/MySQL.
        assertEquals("jdbc:mysql://db.example:8100/erp", Configuration.getDatabaseURL());
        assertEquals(new File(folder.getRoot(), "MySQL").getPath(), Configuration.getMySQLHome());

        settings.put("database.type", "SQLServer");
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", Configuration.getDatabaseDriveClass());
        // SQLServer uses the same host and port but passes the database name as a DatabaseName
        // parameter after a semicolon.
        assertEquals("jdbc:sqlserver://db.example:3306;DatabaseName=erp", Configuration.getDatabaseURL());
    }

    @Test
    public void savedSettingsLoadAgain() {
        settings.put("InstallMode", "mini");
        // The copy is taken before saving, so the comparison does not look at the same map that
        // the reload fills.
        Map<String, String> saved = new HashMap<String, String>(settings);
        Configuration.saveConfiguration();

        Map<String, String> loaded = new HashMap<String, String>();
        // Installing an empty map first means every value in loaded must come from the saved file;
        // equality with saved shows every key round-trips, InstallMode included.
        Configuration.initConfiguration(loaded);
        Configuration.initConfiguration(new File(folder.getRoot(), "conf/environment.cfg"));
        assertEquals(saved, loaded);
    }

    @Test
    public void savingInnerLeavesThePortEmpty() throws Exception {
        settings.put("database.type", "Inner");
        Configuration.saveConfiguration();
        String xml = Dom4jUtil.loadDocument(new File(folder.getRoot(), "conf/environment.cfg")).asXML();
        // For Inner the saved database.port is an empty element, which matches the URL ignoring
        // that entry.
        assertTrue(xml.contains("<Property name=\"database.port\"/>"));
    }

    @Test
    public void shortFormWritesTheDatabaseUrl() throws Exception {
        // serializable writes a shorter form of the same file: for MySQL it holds the composed
        // database.url and leaves out adminEmail.
        Configuration.serializable();
        String xml = Dom4jUtil.loadDocument(new File(folder.getRoot(), "conf/environment.cfg")).asXML();
        assertTrue(xml.contains("<Property name=\"database.url\">jdbc:mysql://db.example:3306/erp</Property>"));
        assertFalse(xml.contains("\"adminEmail\""));
        Configuration.initConfiguration(new HashMap<String, String>());
        Configuration.initConfiguration(new File(folder.getRoot(), "conf/environment.cfg"));
        // The same URL comes back after reloading only the short-form file.
        assertEquals("jdbc:mysql://db.example:3306/erp", Configuration.getDatabaseURL());
        // Putting setUp's map back means the Inner case below changes the shared settings again.
        Configuration.initConfiguration(settings);

        settings.put("database.type", "Inner");
        Configuration.serializable();
        xml = Dom4jUtil.loadDocument(new File(folder.getRoot(), "conf/environment.cfg")).asXML();
        assertTrue(xml.contains("<Property name=\"database.name\">erp</Property>"));
        // For Inner the short form keeps database.name and writes no database.url.
        assertFalse(xml.contains("\"database.url\""));
    }
}
