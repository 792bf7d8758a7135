/*
 * Stand-in for the ERP framework's environment type, which no registry serves: only the methods
 * that info.dravedor.cfg.DravedorEnvironmentImpl overrides.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

public interface DravedorEnvironment {

    File getBaseDir();

    File getDravedorDir();

    File getLibDir();

    File getResourceDir();

    File getTmpDir();

    Configuration getConfiguration();

    File getContainerDir();
}
