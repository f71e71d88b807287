package com.talnevik.toolkit.log;

/**
 * 日志获得工厂接口
 *
 */
public interface LogFactory {

    /**
     * 获得日志输出句柄
     * @param qname 程序标识
     * @return Log
     */
    Log build(String qname);

    /**
     * 获得日志输出句柄
     * @param clazz 程序类型
     * @return Log
     */
    Log build(Class<?> clazz);

}
