package com.dratetro.acs.utils;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions which depend on the host environment or the jar iself
 */
public final class JarUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JarUtils.class);

    private JarUtils() {
        // Nothing to do
    }

    public static String getJarVersion() {
        File jarFile;

        try {
            // The location is the code source that holds BusAccess. If that is a directory rather
            // than a jar, the FileInputStream below fails and the method returns "".
            jarFile = new File(
                    BusAccess.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            LOG.warn("Unable to get file URI for jar.");
            LOG.debug(e.getMessage(), e);
            // Failure gives "" rather than null. A manifest without a Bundle-Version attribute
            // still returns null from the line below.
            return "";
        }
        try (JarInputStream jarStream = new JarInputStream(new FileInputStream(jarFile));) {
            Manifest mf = jarStream.getManifest();

            // The value comes from the OSGi Bundle-Version header, not from
            // Implementation-Version. A jar without a manifest gives "".
            return mf == null ? "" : mf.getMainAttributes().getValue("Bundle-Version");
        } catch (IOException e) {
            LOG.warn("Unable to read jar version.");
            LOG.trace(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Read a property value that corresponds to the supplied env var. If variable or value can't be
     * found, will take the supplied default value.
     *
     * @param envVar
     * @param defaultValue
     * @return String value
     */
    public static String readProperty(BusAccessProperty envVar, String defaultValue) {
        String envVarName = envVar.getEnvVarName();
        return readProperty(envVarName, defaultValue);
    }

    /**
     * Read a property value that corresponds to the supplied env var. If variable or value can't be
     * found, will take the supplied default value.
     *
     * @param envVarName
     * @param defaultValue
     * @return String value
     */
    public static String readProperty(String envVarName, String defaultValue) {
        String value = System.getenv(envVarName);

        // A value that is blank or only whitespace counts as missing. A non-blank value is
        // returned untrimmed.
        if ((value == null) || value.trim()
                .isEmpty()) {
            // The default is logged as given, so it should hold nothing that must stay out of
            // logs.
            LOG.warn("Missing '{}'. Using default '{}'.", envVarName, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    /**
     * @return Two elements: runtime PID, hostname
     */
    public static String[] getPidHostInfo() {
        String jmxName = ManagementFactory.getRuntimeMXBean()
                .getName();
        // The runtime name usually has the form "pid@host", for example "12345@node1", giving
        // ["12345", "node1"].
        String[] pidAndHost = jmxName.split("@");
        if (pidAndHost.length != 2) {
            // Throws rather than return a partial array, so callers can always read index 0 for
            // the PID and index 1 for the host.
            throw new IllegalStateException("Couldn't get PID and/or hostname");
        }
        return pidAndHost;
    }
}
