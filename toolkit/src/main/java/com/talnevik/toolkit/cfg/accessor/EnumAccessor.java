/*
 * Stores an enum field as text and restores it with Enum.valueOf on the field's declared type.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;

public class EnumAccessor<E extends Enum<E>> implements Accessor {
    @Override
    public void setFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties)
            throws Exception {
        final String value = properties.getString(key);
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) field.getType();
        // An entry that Str.notEmpty rejects sets the field to null. Otherwise valueOf matches the
        // exact, case-sensitive constant name and throws IllegalArgumentException for any other
        // text, such as "red" when the constant is RED.
        Enum<E> eValue = Str.notEmpty(value) ? Enum.valueOf(type, value) : null;
        field.set(target, eValue);
    }

    @Override
    public void getFieldValue(final Object target, final Field field, final String key, final PropertyHolder properties)
            throws Exception {
        final Object v = field.get(target);
        if (v == null) {
            properties.setNull(key);
        } else {
            properties.setString(key, v.toString());
        }
    }
}
