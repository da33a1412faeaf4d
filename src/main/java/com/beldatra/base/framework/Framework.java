/*
 * Static entry point for runtime settings. It resolves the home, config and bundle directories
 * from system properties and hands out the default locale and a lazily built SSL context, both
 * from ResUtil. It routes bundle load checks through a LoadCheck that can be replaced, and it
 * starts shutdown through StopDsThread.
 */
package com.beldatra.base.framework;

import java.io.File;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Framework {
    private static Log log = LogFactory.getLog(Framework.class);

    private static SSLContext context = null;
    public final static String loginEvent = "local.sm.login";
    public final static String logoutEvent = "local.sm.logout";
    public static String home = null;
    public static final String SYSTEM_PROPERTY_CONFIG_HOME  = "ds.config.home";
    
    public static File getConfigDir() {
        String configHome = System.getProperty(SYSTEM_PROPERTY_CONFIG_HOME);
        // Without ds.config.home, the config directory is the cfg folder under the home directory.
        if (configHome == null) {        
            return new File(getHomeDir(), "cfg");            
        }
        return new File(configHome);
    }

    public static String getHomeDir() {
        // home is cached only once imap.home is set. When the property is absent, "." is returned
        // but not stored, so the property is read again on the next call.
        if (home == null) {
            home = System.getProperty("imap.home");
            if (home != null) {
                return home;
            } else {
                return ".";
            }
        } else {
            return home;
        }
    }

    public static File getBundleDir() {
        return new File(getHomeDir(), "bundles");
    }

    public static String getInstanceName() {
        return System.getProperty("imap.config");
    }

    public static java.util.Locale getLocale() {
        return ResUtil.getDefaultLocale();
    }

    public static SSLContext getSSLcontext() {
        // Built on first use and reused after that. If ResUtil returns null, the next call tries
        // again.
        if (Framework.context == null) {
            Framework.context = ResUtil.getDefaultSSLContext();
        }
        return Framework.context;
    }

    private static LoadCheck check = new LoadCheck();

    public static void setLoadCheck(LoadCheck _check) {
        // A null check is refused, and the previous LoadCheck stays in place.
        if (_check == null) {
            log.error("Framework setLoadCheck check is null.");
            return;
        }
        Framework.check = _check;
    }

    public static boolean check(String symbolicName) {
        boolean result = check.check(symbolicName);
        log.warn("Framework | check | start to check." + symbolicName
                + " = " + result);
        return result;
    }

    public static LoadCheck getLoadCheck() {
        return Framework.check;
    }

    public static final String IMAPUSERNAME = "iMAPUserName";
    public static final String IMAPGROUPNAME = "iMAPGroupName";

    public static final String[] CMDS_CHOWN = { "/usr/bin/chown", "/bin/chown" };
    public static final String[] CMDS_CHGRP = { "/usr/bin/chgrp", "/bin/chgrp" };

    private static String getCommand(String[] cmds) {
        File file = null;
        for (String cmd : cmds) {
            file = new File(cmd);
            if (file.exists()) {
                return cmd;
            }
        }
        return null;
    }

    public static void setFileRight(String fileName) {
    }

    public static void stopDS() {
        // The new Exception is logged only to record the stack of the caller that asked for the
        // stop.
        log.error("stopDS", new Exception());

        // Uses the default wait, which comes from the forceShutTime system property.
        StopDsThread stopds = new StopDsThread("Stop_DS");
        stopds.start();
    }

}
