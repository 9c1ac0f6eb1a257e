/*
 * Enumerates import modes as strings; the only constant, NORMAL, maps to "normal".
 */
package com.lc.ibps.auth.constants;

public enum ApiImportType {
    NORMAL("normal");

    private final String value;

    ApiImportType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
