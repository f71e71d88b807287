/*
 * setFieldValue copies a keyed property into a reflected field of the target, and getFieldValue
 * copies that field back into the holder.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;

public interface Accessor {
    void setFieldValue(Object target, Field field, String key, PropertyHolder properties) throws Exception;

    void getFieldValue(Object target, Field field, String key, PropertyHolder properties) throws Exception;
}
