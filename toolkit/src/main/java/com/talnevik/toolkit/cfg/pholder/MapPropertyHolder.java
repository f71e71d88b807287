/*
 * Uses the caller's own map, so each setString writes into it. isSet uses containsKey, so a key
 * mapped to null counts as set while isNull reports true.
 */
package com.talnevik.toolkit.cfg.pholder;

import java.util.Map;

public class MapPropertyHolder extends AbstractPropertyHolder {
    private final Map<String, String> props;

    public MapPropertyHolder(final Map<String, String> properties) {
        props = properties;
    }

    @Override
    public boolean isSet(final String key) {
        return props.containsKey(key);
    }

    @Override
    public String getString(final String key) {
        return props.get(key);
    }

    @Override
    public void setString(final String key, final String value) {
        props.put(key, value);
    }
}
