/*
 * Builds every typed getter and setter of PropertyHolder on getString and setString, leaving
 * isSet, getString and setString to subclasses. Reads use the standard parse methods and writes
 * use String.valueOf; for example, setInt(k, 8080) stores "8080".
 */
package com.talnevik.toolkit.cfg.pholder;

import com.talnevik.toolkit.Str;

abstract class AbstractPropertyHolder implements PropertyHolder {
    @Override
    public boolean isNull(final String key) {
        // An absent key and an empty value both count as null; DefaultAccessor makes this check
        // before it calls the typed getters.
        return Str.emptyOrNull(getString(key));
    }

    @Override
    public boolean getBoolean(final String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public char getChar(final String key) {
        // Throws NullPointerException for a missing key and StringIndexOutOfBoundsException for an
        // empty value, and keeps only the first character of longer text.
        return getString(key).charAt(0);
    }

    @Override
    public double getDouble(final String key) {
        return Double.parseDouble(getString(key));
    }

    @Override
    public float getFloat(final String key) {
        return Float.parseFloat(getString(key));
    }

    @Override
    public int getInt(final String key) {
        return Integer.parseInt(getString(key));
    }

    @Override
    public long getLong(final String key) {
        return Long.parseLong(getString(key));
    }

    @Override
    public short getShort(final String key) {
        return Short.parseShort(getString(key));
    }

    @Override
    public void setBoolean(final String key, final boolean value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setChar(final String key, final char value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setDouble(final String key, final double value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setFloat(final String key, final float value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setInt(final String key, final int value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setLong(final String key, final long value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setShort(final String key, final short value) {
        setString(key, String.valueOf(value));
    }

    @Override
    public void setNull(final String key) {
        // Null is encoded as the empty string, so after setNull, isSet still reports the key as
        // present while isNull reports true.
        setString(key, "");
    }
}
