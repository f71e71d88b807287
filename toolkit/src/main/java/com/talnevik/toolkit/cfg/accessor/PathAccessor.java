/*
 * Maps a Path field to and from its string form; a null field is represented by setNull.
 */
package com.talnevik.toolkit.cfg.accessor;

import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathAccessor implements Accessor {
    @Override
    public void setFieldValue(final Object config, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final String path = properties.getString(key);
        Path value = null;
        if (Str.notEmpty(path)) {
            // The text is trimmed before Paths.get, so " /tmp/x " restores /tmp/x, and a string
            // that cannot form a path throws InvalidPathException. An entry that Str.notEmpty
            // rejects sets the field to null.
            value = Paths.get(Str.trim(path));
        }
        field.set(config, value);
    }

    @Override
    public void getFieldValue(final Object target, final Field field, final String key,
                              final PropertyHolder properties) throws Exception {
        final Path v = (Path) field.get(target);
        if (v == null) {
            properties.setNull(key);
        } else {
            properties.setString(key, v.toString());
        }
    }
}
