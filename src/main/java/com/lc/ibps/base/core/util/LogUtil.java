/*
 * Static helpers over SLF4J. setMDC replaces the whole diagnostic context with the given map, or
 * clears it when the map is null. info and error forward to the logger.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class LogUtil {

    public static void setMDC(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }

    public static void info(Logger logger, String format, Object... args) {
        logger.info(format, args);
    }

    public static void error(Logger logger, Throwable e, String message) {
        logger.error(message, e);
    }
}
