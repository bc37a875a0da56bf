/*
 * Holds one string, which PDAttrs reads directly through the package-private field.
 */
package com.syrerio.mts;

/**
 * One value of an attribute in a PDAttrs list.
 */
public class PDAttrValue {
    final String value;

    public PDAttrValue(String value) {
        this.value = value;
    }
}
