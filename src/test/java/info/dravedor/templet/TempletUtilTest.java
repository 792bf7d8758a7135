/*
 * Checks that the TempletUtil generators write Apache configuration files under BasePath/Apache
 * with values taken from Configuration. setUp supplies only BasePath, PortPrefix, RemoteHost and
 * adminEmail, and each generator must succeed with just those. Each test reads one written file
 * and checks the ports and names derived from prefix 81.
 */
package info.dravedor.templet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempletUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("BasePath", folder.getRoot().getAbsolutePath());
		settings.put("PortPrefix", "81");
		settings.put("RemoteHost", "erp.example");
		settings.put("adminEmail", "admin@erp.example");
		Configuration.initConfiguration(settings);
	}

	private String written(String path) throws Exception {
		String text = new String(Files.readAllBytes(new File(folder.getRoot(), "Apache/" + path).toPath()),
				StandardCharsets.UTF_8);
		// The written file must contain no $ at all; the text is passed as the failure message so
		// a failing file can be read.
		assertFalse(text, text.contains("$"));
		return text;
	}

	@Test
	public void writesTheERPVirtualHost() throws Exception {
		TempletUtil.generateERPVirtualHost();
		String text = written("conf/vhosts/DravedorERP.conf");
		// The ERP host listens on port 8108 (prefix 81 plus offset 08) and proxies to Tomcat on
		// 8101.
		assertTrue(text, text.contains("<VirtualHost *:8108>"));
		assertTrue(text, text.contains("ServerName erp.example"));
		assertTrue(text, text.contains("ProxyPass / http://localhost:8101/"));
	}

	@Test
	public void writesTheDesignerVirtualHost() throws Exception {
		TempletUtil.generateDesignerVirtualHost();
		String text = written("conf/vhosts/DravedorDesigner.conf");
		// The designer host listens on 8107 but proxies to the same Tomcat port, 8101, as the ERP
		// host.
		assertTrue(text, text.contains("<VirtualHost *:8107>"));
		assertTrue(text, text.contains("ServerName erp.example"));
		assertTrue(text, text.contains("ProxyPass / http://localhost:8101/"));
	}

	@Test
	public void writesTheWebServerConfiguration() throws Exception {
		TempletUtil.generateWebConfigure();
		String text = written("conf/httpd.conf");
		// ServerRoot is the quoted Apache home, and both Listen and ServerName use the web-server
		// port 8106.
		assertTrue(text, text.contains("ServerRoot \"" + new File(folder.getRoot(), "Apache") + "\""));
		assertTrue(text, text.contains("Listen 8106"));
		assertTrue(text, text.contains("ServerName erp.example:8106"));
		assertTrue(text, text.contains("ServerAdmin admin@erp.example"));
	}
}
