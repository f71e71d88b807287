/*
 * Adapts a Properties object. getProperty also consults defaults while containsKey does not, so
 * isSet can be false for a key that getString resolves, and setString with null throws
 * NullPointerException.
 */
package com.talnevik.toolkit.cfg.pholder;

import java.util.Properties;

public class PropertiesHolder extends AbstractPropertyHolder {
    private final Properties props;

    public PropertiesHolder(Properties props) {
        this.props = props;
    }

    @Override
    public boolean isSet(final String key) {
        return props.containsKey(key);
    }

    @Override
    public String getString(final String key) {
        return props.getProperty(key);
    }

    @Override
    public void setString(final String key, final String value) {
        props.setProperty(key, value);
    }
}
