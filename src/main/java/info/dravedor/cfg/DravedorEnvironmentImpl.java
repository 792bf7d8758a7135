/*
 * Derives the ERP installation layout from one root directory given at construction. WEB-INF under
 * root/Project/Server/DravedorERP is the base; lib, resource and tmp are resolved relative to it.
 * The framework configuration is built from WEB-INF/config/Config.xml on first request and then
 * cached in the instance.
 */
package info.dravedor.cfg;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

public class DravedorEnvironmentImpl implements DravedorEnvironment {

    private File dravedorDir;

    private dravedor.erp.framework.configuration.Configuration configuration;

    public DravedorEnvironmentImpl(File dravedorDir) {
        this.dravedorDir = dravedorDir;
    }

    @Override
    public File getBaseDir() {
        return new File(getDravedorDir(), "Project/Server/DravedorERP/WEB-INF");
    }

    @Override
    public File getDravedorDir() {
        return dravedorDir;
    }

    @Override
    public File getLibDir() {
        // Two levels above WEB-INF, so root/Project/Server/lib rather than a directory inside
        // DravedorERP.
        return new File(getBaseDir().getParentFile().getParentFile(), "lib");
    }

    @Override
    public File getResourceDir() {
        // A sibling of WEB-INF inside DravedorERP, like the tmp directory below.
        return new File(getBaseDir().getParentFile(), "resource");
    }

    @Override
    public File getTmpDir() {
        return new File(getBaseDir().getParentFile(), "tmp");
    }

    @Override
    public dravedor.erp.framework.configuration.Configuration getConfiguration() {
        // Built only while the cached field is still null. A missing file throws ERPException on
        // each call until the file exists, and nothing is cached in that case.
        if (configuration == null) {
            File configFile = new File(getBaseDir(), "config/Config.xml");
            if (!configFile.exists()) {
                throw new ERPException("Config.xml配置文件不存在！");
            }
            configuration = ((ConfigurationFactory) ObjectContainer
                    .getInstance(ConfigurationFactory.class))
                            .buildConfiguration(configFile);
        }
        return configuration;
    }

    @Override
    public File getContainerDir() {
        return new File(dravedorDir, "Project/Server/DravedorERP");
    }

}
