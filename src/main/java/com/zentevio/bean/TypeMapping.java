/*
 * Lookup from a source type name to a target type name.
 */
package com.zentevio.bean;

public interface TypeMapping {
    public String getMapping(String source);
}
