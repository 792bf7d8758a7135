/*
 * Stand-in for the ERP framework's configuration factory, which no registry serves: parses the
 * given XML file into a Configuration; a file that is not XML fails.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class ConfigurationFactory {

    public Configuration buildConfiguration(File file) {
        try {
            return new Configuration(file, new SAXReader().read(file));
        } catch (DocumentException e) {
            throw new ERPException("cannot read " + file + ": " + e.getMessage());
        }
    }
}
