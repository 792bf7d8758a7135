/*
 * Stand-in for the ERP framework's configuration, which no registry serves: the XML document
 * read from Config.xml and the file it was read from.
 */
package dravedor.erp.framework.configuration;

import java.io.File;

import org.dom4j.Document;

public class Configuration {

    private final File source;

    private final Document document;

    public Configuration(File source, Document document) {
        this.source = source;
        this.document = document;
    }

    public File getSource() {
        return source;
    }

    public Document getDocument() {
        return document;
    }
}
