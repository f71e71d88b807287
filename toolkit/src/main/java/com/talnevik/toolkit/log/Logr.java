package com.talnevik.toolkit.log;

/**
 * 日志输出获得掌握工具.
 * <p>
 * 外部可以通过 setFactory 来改变日志输出方式
 * 设置 -Dlogr.factory="com.xxxx.YYYLogFactory" 实现更换日志输出接口实现
 *
 */
public class Logr {

    // 当前工厂实现
    private volatile static LogFactory factory = DefaultLogFactory.INSTANCE;

    static {
        // This is read once, when the class loads. The named class must implement LogFactory and
        // have a public no-arg constructor. On any failure the stack trace is printed and
        // DefaultLogFactory stays in use.
        String factoryName = System.getProperty("logr.factory");
        if (null != factoryName) {
            try {
                Class<?> clazz = Class.forName(factoryName);
                LogFactory lf = (LogFactory) clazz.getConstructor().newInstance();
                setFactory(lf);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置日志实现工厂
     * @param factory LogFactory
     */
    static public void setFactory(LogFactory factory) {
        // A null factory is ignored, so the previous factory stays.
        if (null != factory) {
            Logr.factory = factory;
        }
    }

    /**
     * 获得日志输出引导器
     * @param qname 程序标识
     * @return Log
     */
    static public Log get(String qname) {
        // The volatile field is read on each call, so a factory set on another thread applies to
        // later calls.
        return factory.build(qname);
    }

    /**
     * 获得日志输出引导器
     * @param clazz 程序类型
     * @return Log
     */
    static public Log get(Class<?> clazz) {
        return factory.build(clazz);
    }

}
