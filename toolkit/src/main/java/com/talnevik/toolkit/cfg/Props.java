/*
 * Fills and reads the public fields of plain objects from flat string key-value sources by
 * reflection, using the Property and PropertySet annotations. update walks every public field: an
 * @Property field becomes a key that an Accessor converts into the field, and an @PropertySet
 * field gets a nested object that is filled recursively under a longer key prefix. extract walks
 * the same structure in reverse to write field values out. The static helpers first turn a
 * java.util.Properties object, a map, an argument array, a file or an argument line into a
 * PropertyHolder, and then run the instance code on a new Props.
 */
package com.talnevik.toolkit.cfg;

import com.talnevik.toolkit.cfg.accessor.Accessor;
import com.talnevik.toolkit.cfg.accessor.DataSizeAccessor;
import com.talnevik.toolkit.cfg.accessor.DefaultAccessor;
import com.talnevik.toolkit.cfg.accessor.EnumAccessor;
import com.talnevik.toolkit.cfg.accessor.PathAccessor;
import com.talnevik.toolkit.cfg.accessor.StrListAccessor;
import com.talnevik.toolkit.cfg.pholder.MapPropertyHolder;
import com.talnevik.toolkit.cfg.pholder.PropertiesHolder;
import com.talnevik.toolkit.cfg.pholder.PropertyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Props {
	private static final String CHARSET_NAME = "UTF-8";
	/**
	 * Shared by every instance for fields whose annotation leaves the accessor name empty.
	 */
	static final Accessor ACCESSOR = new DefaultAccessor();
	/**
	 * Scratch builder reused for every key; each result is turned into a String before the next
	 * sb() call clears it, which keeps nested recursion intact, but a single instance must not be
	 * used by two threads at once.
	 */
	private final StringBuilder sb = new StringBuilder();

	private StringBuilder sb(){
		sb.setLength(0);
		return sb;
	}

	public Props() {
	}

	/**
	 * The class needs a public no-argument constructor; fields the source does not set keep the
	 * values that constructor gave them.
	 */
	public <T> T build(Class<T> clz, String prefix, PropertyHolder props) throws Exception {
		T obj = clz.getConstructor().newInstance();
		update(obj, prefix, props);
		return obj;
	}

	public void update(Object obj, String prefix, PropertyHolder props) throws Exception {
		// getFields() yields public fields only, inherited ones included; a field carrying both
		// annotations is handled as a Property and its PropertySet is ignored.
		for (Field field : obj.getClass().getFields()) {
			Property p = field.getAnnotation(Property.class);
			if (p != null) {
				addProperty(obj, field, prefix, props, p);
			} else {
				PropertySet ps = field.getAnnotation(PropertySet.class);
				if (ps != null) {
					addPropertySet(obj, field, prefix, props, ps);
				}
			}
		}
	}

	private void addProperty(Object obj, Field field, String prefix, PropertyHolder props, Property p) throws Exception {
		String key = fieldName(field, prefix, p);
		if (props.isSet(key)) {
			Accessor accessor = getAccessor(p);
			accessor.setFieldValue(obj, field, key, props);
		} else if (p.mandatory()) {
			// At this point the builder still holds the key that fieldName just built, so the
			// message names the full prefixed key.
			throw new MissingPropertyException("Mandatory property " + sb.toString() + " not set.");
		}
	}

	/**
	 * The key is the prefix followed by the annotation name, or by the field name when that is
	 * empty; for example prefix "app.ct." and a field port with no name give "app.ct.port".
	 */
	private String fieldName(Field field, String prefix, Property p) {
		StringBuilder sb = sb();
		if (prefix != null) {
			sb.append(prefix);
		}
		if (p.name().length() > 0) {
			sb.append(p.name());
		} else {
			sb.append(field.getName());
		}
		return sb.toString();
	}

	/**
	 * Every named built-in gets a new accessor on each call; only the empty name reuses the shared
	 * default.
	 */
	protected Accessor getAccessor(Property prop) throws Exception {
		Accessor accessor = null;
		switch (prop.accessor()) {
		case "":
			accessor = ACCESSOR;
			break;
		case "StrList":
			accessor = new StrListAccessor();
			break;
		case "Enum":
			accessor = new EnumAccessor();
			break;
		case "DataSize":
			accessor = new DataSizeAccessor();
			break;
		case "Path":
			accessor = new PathAccessor();
			break;
		default:
			Class<?> clz = Class.forName(prop.accessor());
			accessor = (Accessor) clz.getConstructor().newInstance();
			break;
		}
		return accessor;
	}

	private void addPropertySet(Object obj, Field field, String prefix, PropertyHolder props, PropertySet ps)
			throws Exception {
		String keyPrefix = fieldSetPrefix(field, prefix, ps);
		Object value = field.get(obj);
		if (value == null) {
			// A null group field is replaced by a new instance of its declared type, so that type
			// needs a public no-argument constructor.
			value = field.getType().getConstructor().newInstance();
			field.set(obj, value);
		}
		update(value, keyPrefix, props);
	}

	/**
	 * With no explicit prefix the field name and a dot are appended: prefix "app." and field ct
	 * give "app.ct."; an explicit prefix is appended exactly as written, so it must carry its own
	 * separator.
	 */
	private String fieldSetPrefix(Field field, String prefix, PropertySet p) {
		StringBuilder sb = sb();
		if (prefix != null) {
			sb.append(prefix);
		}
		if (p.prefix().length() > 0) {
			sb.append(p.prefix());
		} else {
			sb.append(field.getName()).append('.');
		}
		return sb.toString();
	}

	/**
	 * Fields marked export=false are left out; the accessor decides how each value is written into
	 * the holder.
	 */
	public void extract(Object obj, String prefix, PropertyHolder props) throws Exception {
		for (Field field : obj.getClass().getFields()) {
			Property p = field.getAnnotation(Property.class);
			if (p != null && p.export()) {
				getProperty(obj, field, prefix, p, props);
			} else {
				PropertySet ps = field.getAnnotation(PropertySet.class);
				if (ps != null && ps.export()) {
					getPropertySet(obj, field, prefix, ps, props);
				}
			}
		}
	}

	private void getProperty(Object obj, Field field, String prefix, Property p, PropertyHolder props) throws Exception {
		String key = fieldName(field, prefix, p);
		Accessor accessor = getAccessor(p);
		accessor.getFieldValue(obj, field, key, props);
	}

	private void getPropertySet(Object obj, Field field, String prefix, PropertySet ps, PropertyHolder props)
			throws Exception {
		String keyPrefix = fieldSetPrefix(field, prefix, ps);
		Object value = field.get(obj);
		// Null groups write nothing, unlike update, which would create them.
		if (value != null) {
			extract(value, keyPrefix, props);
		}
	}

	public static <T> T build(Class<T> clz, String prefix, Properties prop) throws Exception {
		return new Props().build(clz, prefix, new PropertiesHolder(prop));
	}

	public static <T> T build(Class<T> clz, String prefix, Map<String, String> props) throws Exception {
		return new Props().build(clz, prefix, new MapPropertyHolder(props));
	}

	public static <T> T build(Class<T> clz, String prefix, String[] args) throws Exception {
		// Non-exact parsing: reading stops quietly at the first token that is not a key, so
		// trailing positional arguments are tolerated.
		return build(clz, prefix, Args.toMap(args, 0, args.length, false));
	}

	public static <T> T build(Class<T> clz, String prefix, String[] args, int start, int end) throws Exception {
		// Exact parsing: an odd count or a token without a leading dash raises
		// IllegalArgumentException.
		return build(clz, prefix, Args.toMap(args, start, end, true));
	}

	public static <T> T load(Class<T> clz, String prefix, File file) throws Exception {
		Properties prop = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), CHARSET_NAME)) {
			prop.load(in);
		}
		return build(clz, prefix, prop);
	}

	public static <T> T load(Class<T> clz, String prefix, String filename) throws Exception {
		Properties prop = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(filename), CHARSET_NAME)) {
			prop.load(in);
		}
		return build(clz, prefix, prop);
	}

	public static <T> T loadSimpleFormat(Class<T> clz, String prefix, File file) throws Exception {
		// SimpleProperties.load closes the reader, and with it the file stream, when it finishes.
		return build(clz, prefix, SimpleProperties.load(new InputStreamReader(new FileInputStream(file), CHARSET_NAME)));
	}

	public static <T> T loadSimpleFormat(Class<T> clz, String prefix, String filename) throws Exception {
		return build(clz, prefix, SimpleProperties.load(new InputStreamReader(new FileInputStream(filename), CHARSET_NAME)));
	}

	public static <T> T buildFromArgs(Class<T> clz, String prefix, String args) throws Exception {
		return build(clz, prefix, Args.toMap(args));
	}

	public static void update(Object obj, String prefix, Properties prop) throws Exception {
		new Props().update(obj, prefix, new PropertiesHolder(prop));
	}

	public static void update(Object obj, String prefix, Map<String, String> props) throws Exception {
		new Props().update(obj, prefix, new MapPropertyHolder(props));
	}

	public static void update(Object obj, String prefix, String[] args) throws Exception {
		update(obj, prefix, Args.toMap(args, 0, args.length, false));
	}

	public static void update(Object obj, String prefix, String[] args, int start, int end) throws Exception {
		update(obj, prefix, Args.toMap(args, start, end, true));
	}

	public static void updateFromFile(Object obj, String prefix, File file) throws Exception {
		Properties prop = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), CHARSET_NAME)) {
			prop.load(in);
		}
		update(obj, prefix, prop);
	}

	public static void updateFromFile(Object obj, String prefix, String filename) throws Exception {
		Properties prop = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(filename), CHARSET_NAME)) {
			prop.load(in);
		}
		update(obj, prefix, prop);
	}

	public static void updateFromSimpleFormat(Object obj, String prefix, File file) throws Exception {
		update(obj, prefix, SimpleProperties.load(new InputStreamReader(new FileInputStream(file), CHARSET_NAME)));
	}

	public static void updateFromSimpleFormat(Object obj, String prefix, String filename) throws Exception {
		update(obj, prefix, SimpleProperties.load(new InputStreamReader(new FileInputStream(filename), CHARSET_NAME)));
	}

	public static void updateFromArgs(Object obj, String prefix, String args) throws Exception {
		update(obj, prefix, Args.toMap(args));
	}

	/**
	 * Keys come back already prefixed, in the same form that build and update read.
	 */
	public static Map<String, String> toMap(Object obj, String prefix) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		new Props().extract(obj, prefix, new MapPropertyHolder(m));
		return m;
	}

	public static Properties toProperties(Object obj, String prefix) throws Exception {
		Properties prop = new Properties();
		new Props().extract(obj, prefix, new PropertiesHolder(prop));
		return prop;
	}

	public static String toArgs(Object obj, String prefix) throws Exception {
		return Args.toString(toMap(obj, prefix));
	}

	/**
	 * SimpleProperties.write closes the writer, so the file is flushed and closed on return.
	 */
	public static void writeSimpleFormat(Object obj, String prefix, File file) throws Exception {
		Map<String, String> m = toMap(obj, prefix);
		SimpleProperties.write(new OutputStreamWriter(new FileOutputStream(file), CHARSET_NAME), m);
	}

	public static void writeSimpleFormat(Object obj, String prefix, String filename) throws Exception {
		Map<String, String> m = toMap(obj, prefix);
		SimpleProperties.write(new OutputStreamWriter(new FileOutputStream(filename), CHARSET_NAME), m);
	}
}
