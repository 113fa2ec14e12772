package jec.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one logger ("jec") the whole library writes to.
 */
public class AppLogger {
    private static final Log logger = LogFactory.getLog("jec");

    /**
     * Every class writes through this one shared instance, so log settings for "jec" cover the
     * whole library.
     */
    public static Log getLogger() {
        return logger;
    }
}
