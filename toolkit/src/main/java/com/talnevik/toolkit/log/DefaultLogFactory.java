/*
 * Ignores the requested name or class and hands every caller the one shared DefaultLog.
 */
package com.talnevik.toolkit.log;

/**
 * 默认日志工厂实现
 * 永远返回 DefaultLog
 *
 */
class DefaultLogFactory implements LogFactory {

    /** 单例对象 */
    static final DefaultLogFactory INSTANCE = new DefaultLogFactory();

    public Log build(String qname) {
        return DefaultLog.INSTANCE;
    }

    public Log build(Class<?> clazz) {
        return DefaultLog.INSTANCE;
    }
}
