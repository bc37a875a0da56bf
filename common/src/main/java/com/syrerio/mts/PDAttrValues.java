/*
 * Holds values in a raw ArrayList presized to count, and PDAttrs appends whole lists to it when a
 * name repeats.
 */
package com.syrerio.mts;

import java.util.ArrayList;

/**
 * The values of one attribute in a PDAttrs list, in the order they were added.
 */
public class PDAttrValues {
    final ArrayList values;

    public PDAttrValues(int count) {
        values = new ArrayList(count);
    }

    public void add(PDAttrValue value) {
        values.add(value);
    }
}
