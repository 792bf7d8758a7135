/*
 * The README's example. Loads an environment settings file, prints the settings derived from it
 * and writes the Apache configuration; then does the ERP framework's part for
 * DravedorEnvironmentImpl: creates it for the installation root and asks for its configuration.
 */
import dravedor.erp.framework.exception.ERPException;
import info.dravedor.cfg.Configuration;
import info.dravedor.cfg.DravedorEnvironmentImpl;
import info.dravedor.templet.TempletUtil;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

public class InstallationExample {

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the settings file, is accepted; any other count prints the usage
        // line and exits with status 2 before any setting is read.
        if (args.length != 1) {
            System.err.println("usage: InstallationExample SETTINGS_FILE");
            System.exit(2);
        }
        // Gives log4j a console appender so that logging from the calls below has somewhere to go.
        BasicConfigurator.configure();

        // Must come first, because every getter printed below and the three generators read the
        // settings loaded here.
        Configuration.initConfiguration(new File(args[0]));
        System.out.println("ERP URL:           " + Configuration.getERPURL());
        System.out.println("designer URL:      " + Configuration.getDesignerURL());
        System.out.println("JDBC driver:       " + Configuration.getDatabaseDriveClass());
        System.out.println("JDBC URL:          " + Configuration.getDatabaseURL());
        System.out.println("Tomcat home:       " + Configuration.getTomcatHome());
        System.out.println("Tomcat service:    " + Configuration.getTomcatServiceName());
        System.out.println("Apache home:       " + Configuration.getWebServerHome());
        System.out.println("Apache service:    " + Configuration.getWebServiceName());
        System.out.println("MySQL home:        " + Configuration.getMySQLHome());
        System.out.println("MySQL service:     " + Configuration.getMySQLServiceName());

        // Writes httpd.conf and the two virtual-host files under the Apache home's conf folder,
        // filled from the port prefix, host and admin address just loaded.
        TempletUtil.generateWebConfigure();
        TempletUtil.generateERPVirtualHost();
        TempletUtil.generateDesignerVirtualHost();
        System.out.println("Apache files written under " + new File(Configuration.getWebServerHome(), "conf"));

        // Roots the environment at the BasePath setting; Config.xml is looked up under that root,
        // in Project/Server/DravedorERP/WEB-INF/config.
        DravedorEnvironmentImpl environment = new DravedorEnvironmentImpl(new File(Configuration.getBasePath()));
        try {
            dravedor.erp.framework.configuration.Configuration configuration = environment.getConfiguration();
            System.out.println("framework configuration read from " + configuration.getSource() + " (root element "
                    + configuration.getDocument().getRootElement().getName() + ")");
        } catch (ERPException e) {
            // ERPException is unchecked; catching it lets the example end with a message when
            // Config.xml is missing or is not XML.
            System.out.println("framework configuration: " + e.getMessage());
        }
    }
}
