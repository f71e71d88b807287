/*
 * Moves a field between the text that DataSize.format produces and the value that DataSize.parse
 * yields, and stores the text under the key.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.DataSize;
import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;

public class DataSizeAccessor implements Accessor {
    @Override
    public void setFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties)
            throws Exception {
        final String size = properties.getString(key);
        // When Str.notEmpty rejects the stored string, the field keeps the value it already held
        // and is not cleared.
        if (Str.notEmpty(size)) {
            field.set(target, DataSize.parse(size));
        }
    }

    @Override
    public void getFieldValue(final Object target, final Field field, final String key, final PropertyHolder properties)
            throws Exception {
        // Field.getLong reads the field as a primitive long, so a boxed or floating-point field
        // makes it throw IllegalArgumentException.
        properties.setString(key, DataSize.format(field.getLong(target)));
    }
}
