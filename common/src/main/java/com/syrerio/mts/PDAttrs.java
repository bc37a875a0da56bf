/*
 * Keeps attributes in a LinkedHashMap from name to PDAttrValues, so encode writes them in the
 * order their names were first added. Adding a name that already exists appends the new values to
 * the stored list instead of replacing it. The byte constructor parses the nested DER layout and
 * passes each attribute through the same add, so duplicate names in the input merge the same way.
 */
package com.syrerio.mts;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named attributes, each with a list of string values, as the server sends and takes them:
 * SEQUENCE { SEQUENCE OF SEQUENCE { UTF8String name, SEQUENCE OF UTF8String value } }.
 */
public class PDAttrs {
    private final LinkedHashMap attributes;

    public PDAttrs() {
        this(0);
    }

    public PDAttrs(int count) {
        // LinkedHashMap throws on a negative capacity, so any count below 1 becomes 1.
        attributes = new LinkedHashMap(Math.max(count, 1));
    }

    /**
     * Builds the attributes from their encoding; the responses call it by reflection.
     */
    PDAttrs(byte[] encoded) throws IOException {
        this();
        DerValue[] list = new DerInputStream(encoded).getSequence(1);
        // list[0] is the inner SEQUENCE OF, and each of its elements holds a name and a value
        // list. A layout that does not match makes DerInputStream throw IOException.
        DerValue[] attrs = new DerInputStream(list[0].toByteArray()).getSequence(1);
        for (int i = 0; i < attrs.length; i++) {
            DerValue[] attr = new DerInputStream(attrs[i].toByteArray()).getSequence(2);
            DerValue[] values = new DerInputStream(attr[1].toByteArray()).getSequence(1);
            PDAttrValues parsed = new PDAttrValues(values.length);
            for (int n = 0; n < values.length; n++) {
                parsed.add(new PDAttrValue(values[n].getUTF8String()));
            }
            add(attr[0].getUTF8String(), parsed);
        }
    }

    public void add(String name, String value) {
        PDAttrValues values = new PDAttrValues(1);
        values.add(new PDAttrValue(value));
        add(name, values);
    }

    public void add(String name, PDAttrValues values) {
        PDAttrValues known = (PDAttrValues) attributes.get(name);
        if (known == null) {
            // The first list given for a name is stored itself, so later adds to that object show
            // here. For a name already known, only the values are copied across.
            attributes.put(name, values);
        } else {
            known.values.addAll(values.values);
        }
    }

    public byte[] encode() throws IOException {
        DerValue[] attrs = new DerValue[attributes.size()];
        int i = 0;
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) it.next();
            PDAttrValues values = (PDAttrValues) entry.getValue();
            DerOutputStream valueList = new DerOutputStream();
            for (int n = 0; n < values.values.size(); n++) {
                valueList.putUTF8String(((PDAttrValue) values.values.get(n)).value);
            }
            DerOutputStream attr = new DerOutputStream();
            attr.putUTF8String((String) entry.getKey());
            attr.putDerValue(new DerValue(DerValue.tag_Sequence, valueList.toByteArray()));
            attrs[i] = new DerValue(DerValue.tag_Sequence, attr.toByteArray());
        }
        DerOutputStream list = new DerOutputStream();
        list.putSequence(attrs);
        DerOutputStream out = new DerOutputStream();
        // new DerValue re-reads the SEQUENCE OF bytes as one element, so the output is a SEQUENCE
        // holding that list. With no attributes, it holds an empty list.
        out.putSequence(new DerValue[] { new DerValue(list.toByteArray()) });
        return out.toByteArray();
    }
}
