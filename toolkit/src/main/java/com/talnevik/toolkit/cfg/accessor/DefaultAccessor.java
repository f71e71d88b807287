/*
 * Copies primitive, boxed-primitive and String fields to and from a PropertyHolder through the
 * holder's typed getters and setters. Both directions first branch on whether Field.getType() is
 * primitive, then pick the typed call by exact class comparison, so other types such as byte, Byte
 * or enums reach the IllegalArgumentException branch. Reading checks isNull before any conversion,
 * and writing turns a null field into setNull. With MapPropertyHolder or PropertiesHolder, setNull
 * stores an empty string that isNull reports back, so a null wrapper or String field reads back as
 * null.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;

public class DefaultAccessor implements Accessor {
    @Override
    public void setFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final Class<?> type = field.getType();
        if (type.isPrimitive()) {
            fromPrimitive(type, target, field, key, properties);
        } else {
            fromObject(type, target, field, key, properties);
        }
    }

    private void fromPrimitive(final Class<?> type, final Object target, final Field field, final String key,
                               final PropertyHolder properties)
            throws IllegalAccessException {
        // A primitive cannot hold null, so an empty or missing entry leaves the field unchanged.
        // This check also keeps getChar from indexing an empty string and keeps the parsers from
        // seeing null, and it lets an unsupported primitive with an empty entry pass without
        // throwing.
        if (!properties.isNull(key)) {
            if (type == boolean.class) {
                field.setBoolean(target, properties.getBoolean(key));
            } else if (type == char.class) {
                // getChar keeps only the first character, so a stored "abc" sets 'a'.
                field.setChar(target, properties.getChar(key));
            } else if (type == double.class) {
                field.setDouble(target, properties.getDouble(key));
            } else if (type == float.class) {
                field.setFloat(target, properties.getFloat(key));
            } else if (type == int.class) {
                // With the holders built on AbstractPropertyHolder, text that Integer.parseInt
                // rejects, such as "12.5" or a number beyond the int range, surfaces from
                // setFieldValue as NumberFormatException.
                field.setInt(target, properties.getInt(key));
            } else if (type == long.class) {
                field.setLong(target, properties.getLong(key));
            } else if (type == short.class) {
                field.setShort(target, properties.getShort(key));
            } else {
                throw new IllegalArgumentException("Unsupported property type: " + type);
            }
        }
    }

    private void fromObject(final Class<?> type, final Object target, final Field field, final String key,
                            final PropertyHolder properties)
            throws IllegalAccessException {
        // The null test runs before the type test, so an empty entry sets null even for a field
        // type that this method would otherwise reject.
        if (properties.isNull(key)) {
            field.set(target, null);
        } else if (type == Boolean.class) {
            // In the holders built on AbstractPropertyHolder, any text other than a
            // case-insensitive "true" yields false through Boolean.parseBoolean.
            field.set(target, properties.getBoolean(key));
        } else if (type == Character.class) {
            field.set(target, properties.getChar(key));
        } else if (type == Double.class) {
            field.set(target, properties.getDouble(key));
        } else if (type == Float.class) {
            field.set(target, properties.getFloat(key));
        } else if (type == Integer.class) {
            field.set(target, properties.getInt(key));
        } else if (type == Long.class) {
            field.set(target, properties.getLong(key));
        } else if (type == Short.class) {
            field.set(target, properties.getShort(key));
        } else if (type == String.class) {
            field.set(target, properties.getString(key));
        } else {
            throw new IllegalArgumentException("Unsupported property type: " + type);
        }
    }

    /**
     * Writing always produces an entry for a supported primitive field, because a primitive has no
     * null; for example, an int field holding 0 is stored as "0".
     */
    @Override
    public void getFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final Class<?> type = field.getType();
        if (type.isPrimitive()) {
            toPrimitive(type, target, field, key, properties);
        } else {
            toObject(type, target, field, key, properties);
        }
    }

    private void toPrimitive(final Class<?> type, final Object target, final Field field, final String key,
                             final PropertyHolder properties)
            throws IllegalAccessException {
        if (type == boolean.class) {
            properties.setBoolean(key, field.getBoolean(target));
        } else if (type == char.class) {
            properties.setChar(key, field.getChar(target));
        } else if (type == double.class) {
            properties.setDouble(key, field.getDouble(target));
        } else if (type == float.class) {
            properties.setFloat(key, field.getFloat(target));
        } else if (type == int.class) {
            properties.setInt(key, field.getInt(target));
        } else if (type == long.class) {
            properties.setLong(key, field.getLong(target));
        } else if (type == short.class) {
            properties.setShort(key, field.getShort(target));
        } else {
            throw new IllegalArgumentException("Unsupported property type: " + type);
        }
    }

    private void toObject(final Class<?> type, final Object target, final Field field, final String key,
                          final PropertyHolder properties)
            throws IllegalAccessException {
        // The boxed value is read once and cast to the declared field type. A null value goes to
        // setNull before the type is checked, so an unsupported type that holds null does not
        // throw.
        final Object value = field.get(target);
        if (value == null) {
            properties.setNull(key);
        } else if (type == Boolean.class) {
            properties.setBoolean(key, (Boolean) value);
        } else if (type == Character.class) {
            properties.setChar(key, (Character) value);
        } else if (type == Double.class) {
            properties.setDouble(key, (Double) value);
        } else if (type == Float.class) {
            properties.setFloat(key, (Float) value);
        } else if (type == Integer.class) {
            properties.setInt(key, (Integer) value);
        } else if (type == Long.class) {
            properties.setLong(key, (Long) value);
        } else if (type == Short.class) {
            properties.setShort(key, (Short) value);
        } else if (type == String.class) {
            properties.setString(key, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported property type: " + type);
        }
    }
}
