/*
 * Sets the MDC key traceId to a new random UUID with its hyphens removed.
 */
package com.lc.ibps.cloud.util;

import java.util.UUID;

import org.slf4j.MDC;

public class MDCUtil {

    public static void setDefaultMDC() {
        MDC.put("traceId", UUID.randomUUID().toString().replace("-", ""));
    }
}
