/*
 * Renders Velocity templates from the classpath into Apache httpd configuration files under the
 * web server home, filling each template with values read from Configuration. The static block
 * configures Velocity once when the class loads, before any generate method runs. Each generate
 * method builds a context, loads one template and passes both to writeFile, which overwrites the
 * target file.
 */
package info.dravedor.templet;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public abstract class TempletUtil {


	// Velocity loads templates from the classpath, reading and writing UTF-8
	static {

		// This block runs exactly once, on first use of the class; every generate method depends
		// on it having already initialised Velocity.
		Properties properties = new Properties();			
		
		// Mapping the file loader to the classpath loader makes absolute-looking paths such as
		// /info/dravedor/templet/... resolve inside the classpath, not on disk.
		properties.put("file.resource.loader.class", ClasspathResourceLoader.class.getName());		
		properties.put( "ISO-8859-1", "UTF-8");     
		properties.put( "input.encoding", "UTF-8");
		properties.put( "output.encoding", "UTF-8" );
		
		Velocity.init(properties);

	}

	/**
	 * Output goes to conf/vhosts/DravedorERP.conf; Port is the ERP port, while ServerPort is the
	 * Tomcat port.
	 */
	public static void generateERPVirtualHost() throws IOException {		
		
		File file = new File(Configuration.getWebServerHome(), "conf/vhosts/DravedorERP.conf");
		
		VelocityContext velocityContext = new VelocityContext();
		
		velocityContext.put("Host", Configuration.getRemoteHost());
		velocityContext.put("Port", Configuration.getERPPort());
		velocityContext.put("BaseDir", Configuration.getBasePath());
		velocityContext.put("ServerPort", Configuration.getTomcatPort());
	
		Template template = Velocity.getTemplate("/info/dravedor/templet/DravedorERPVirtualHost.vm");
		
		writeFile(velocityContext, template, file);

	}
	
	/**
	 * Same context keys as the ERP host; only the port source, template and output file differ.
	 */
	public static void generateDesignerVirtualHost() throws IOException{
		File file = new File(Configuration.getWebServerHome(), "conf/vhosts/DravedorDesigner.conf");
		
		VelocityContext velocityContext = new VelocityContext();
		
		velocityContext.put("Host", Configuration.getRemoteHost());
		velocityContext.put("Port", Configuration.getDesignerPort());
		velocityContext.put("BaseDir", Configuration.getBasePath());
		velocityContext.put("ServerPort", Configuration.getTomcatPort());
	
		Template template = Velocity.getTemplate("/info/dravedor/templet/DravedorDesignerVirtualHost.vm");
		
		writeFile(velocityContext, template, file);
		
	}
	
	public static void generateWebConfigure() throws IOException {
		
		File file = new File(Configuration.getWebServerHome(), "conf/httpd.conf");
		
		VelocityContext velocityContext = new VelocityContext();
		
		// ServerRoot is the same directory the rendered httpd.conf is written under.
		velocityContext.put("ServerRoot", Configuration.getWebServerHome());
				
		velocityContext.put("Host", Configuration.getRemoteHost());
		velocityContext.put("Port", Configuration.getWebServerPort());		
		velocityContext.put("AdminEmail", Configuration.getAdminEmail());
	
		Template template = Velocity.getTemplate("/info/dravedor/templet/HttpdConfigure.vm");
		
		writeFile(velocityContext, template, file);

	}

	/**
	 * The template is merged fully in memory before the file is opened, so a merge failure leaves
	 * any existing file unchanged.
	 */
	private static void writeFile(VelocityContext velocityContext, Template template, File file) throws IOException {
		StringWriter st = new StringWriter();				
		template.merge(velocityContext, st);
		
		FileUtils.write(file, st.toString(), "UTF-8" );
		IOUtils.closeQuietly(st);
		st.close();
	}


}
