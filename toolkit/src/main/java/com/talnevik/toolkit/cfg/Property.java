package com.talnevik.toolkit.cfg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段对应的配置项
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	/**
	 * 当前字段对应配置项的名字
	 */
    public String name() default "";

    /**
     * 是否是强制性的
     */
    public boolean mandatory() default false;

    /**
     * 类型特定的Accessor类名。</br>
     * 如果是默认的可以不用填写；对内置的类型建议填写值：StrList（java.util.List）、Enum：枚举、DataSize（long）、Path（File）
     */
    public String accessor() default "";

    /**
     * 是否需要导出
     */
    public boolean export() default true;
}
