/*
 * A string-keyed store with typed accessors, in which every value ends up as text. isSet tells
 * whether a key is present at all, and isNull tells whether its value counts as empty, which
 * DefaultAccessor checks before typed reads.
 */
package com.talnevik.toolkit.cfg.pholder;

public interface PropertyHolder {
    
    boolean isSet(String key);

    boolean isNull(String key);

    boolean getBoolean(String key);

    char getChar(String key);

    double getDouble(String key);

    float getFloat(String key);

    int getInt(String key);

    long getLong(String key);

    short getShort(String key);

    String getString(String key);

    void setBoolean(String key, boolean value);

    void setChar(String key, char value);

    void setDouble(String key, double value);

    void setFloat(String key, float value);

    void setInt(String key, int value);

    void setLong(String key, long value);

    void setShort(String key, short value);

    void setString(String key, String value);

    void setNull(String key);
}
