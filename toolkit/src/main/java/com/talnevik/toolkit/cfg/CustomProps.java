/*
 * Lets callers map accessor names to their own Accessor instances, on top of the bindings Props
 * knows. The constructor fills a table with the default accessor under the empty name and one
 * shared instance per built-in name. The overridden getAccessor looks names up in that table
 * first. Only the instance build methods here and inherited from Props use that lookup, because
 * the static Props helpers always create a plain Props.
 */
package com.talnevik.toolkit.cfg;

import com.talnevik.toolkit.cfg.accessor.Accessor;
import com.talnevik.toolkit.cfg.accessor.DataSizeAccessor;
import com.talnevik.toolkit.cfg.accessor.EnumAccessor;
import com.talnevik.toolkit.cfg.accessor.PathAccessor;
import com.talnevik.toolkit.cfg.accessor.StrListAccessor;
import com.talnevik.toolkit.cfg.pholder.MapPropertyHolder;
import com.talnevik.toolkit.cfg.pholder.PropertiesHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 支持自定义Accessor的Props对象
 */
public class CustomProps extends Props {
	/**
	 * Keyed by the Property.accessor() string; built-in entries are single instances reused for
	 * every field.
	 */
	private final Map<String, Accessor> accessors = new HashMap<String, Accessor>();

	public CustomProps() {
		super();
		accessors.put("", ACCESSOR);
		accessors.put("StrList", new StrListAccessor());
		accessors.put("Enum", new EnumAccessor());
		accessors.put("DataSize", new DataSizeAccessor());
		accessors.put("Path", new PathAccessor());
	}

	/**
	 * Replaces any existing entry of the same name, including the built-ins and the empty-name
	 * default.
	 */
	public void registerAccessor(String accessorType, Accessor accessor) {
		accessors.put(accessorType, accessor);
	}

	@Override
	protected Accessor getAccessor(Property prop) throws Exception {
		Accessor accessor = accessors.get(prop.accessor());
		if (accessor == null) {
			// Names not in the table are loaded as class names and built through a public
			// no-argument constructor on every call, without being cached.
			Class<?> clz = Class.forName(prop.accessor());
			accessor = (Accessor) clz.getConstructor().newInstance();
		}
		return accessor;
	}

	public <T> T buildCustom(Class<T> clz, String prefix, Properties prop) throws Exception {
        return build(clz, prefix, new PropertiesHolder(prop));
    }
	
    public <T> T buildCustom(Class<T> clz, String prefix, Map<String, String> props) throws Exception {
        return build(clz, prefix, new MapPropertyHolder(props));
    }
}
