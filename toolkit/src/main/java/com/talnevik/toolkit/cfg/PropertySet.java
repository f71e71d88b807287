package com.talnevik.toolkit.cfg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段组里的属性项的前头加上配置项前缀
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertySet {
	/**
	 * 字段组的配置项前缀，缺省值为字段的名字加点儿“.”，如ct字段的缺省前缀为ct.
	 */
    public String prefix() default "";

    /**
     * 是否需要导出
     */
    public boolean export() default true;
}
