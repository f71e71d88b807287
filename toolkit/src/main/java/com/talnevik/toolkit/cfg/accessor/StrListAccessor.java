/*
 * Keeps a List<String> field as one comma-joined entry, which StrList.toList splits on reading and
 * StrList.toString joins on writing.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.StrList;
import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class StrListAccessor implements Accessor {
    /**
     * Both directions use this one separator, so a list that is written can be split back the same
     * way.
     */
    private static final char SEPARATOR = ',';

    @Override
    public void setFieldValue(final Object config, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final String values = properties.getString(key);
        final List<String> list;
        // A missing or empty entry yields an immutable Collections.emptyList() and never null, so
        // a null list, which is written as an empty entry, reads back as an empty list.
        if (Str.emptyOrNull(values)) {
            list = Collections.emptyList();
        } else {
            list = StrList.toList(values, SEPARATOR, true);
        }
        field.set(config, list);
    }

    @Override
    public void getFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final Object l = field.get(target);
        if (l == null) {
            properties.setNull(key);
        } else {
            properties.setString(key, StrList.toString((List) l, SEPARATOR));
        }
    }
}
