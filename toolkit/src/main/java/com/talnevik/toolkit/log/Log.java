package com.talnevik.toolkit.log;

/**
 * 日志输出接口
 *
 */
public interface Log {

    /**
     * 获得调试级别
     *
     * @return boolean debug on|off
     */
    boolean isD();

    /**
     * 调试级别日志输出
     *
     * @param msg 日志内容
     */
    void debug(String msg);

    /**
     * 普通级别日志输出
     *
     * @param msg 日志内容
     */
    void info(String msg);

    /**
     * 警告级别日志输出
     *
     * @param msg 日志内容
     */
    void warn(String msg);

    /**
     * 警告级别日志输出
     *
     * @param msg 日志内容
     */
    void warn(String msg, Throwable tx);


    /**
     * 错误级别日志输出
     *
     * @param msg 日志内容
     */
    void error(String msg);

    /**
     * 错误级别日志输出
     *
     * @param msg 日志内容
     */
    void error(String msg, Throwable tx);

    /**
     * 调试日志输出系列方法
     * @param objects 输出内容
     */
    void d(Object ...objects);
    /**
     * In AbstractLog these forms append their arguments in order with no separator, as the varargs
     * form does. Null parts print as "null".
     */
    void d(Object object1);
    void d(Object object1, Object object2);
    void d(Object object1, Object object2, Object object3);
    void d(Object object1, Object object2, Object object3, Object object4);

    /**
     * 信息日志输出系列方法
     * @param objects 输出内容
     */
    void i(Object ...objects);
    /**
     * In AbstractLog these forms give the same text as i(Object...) called with the same parts.
     */
    void i(Object object1);
    void i(Object object1, Object object2);
    void i(Object object1, Object object2, Object object3);
    void i(Object object1, Object object2, Object object3, Object object4);

    /**
     * 警告日志输出系列方法
     * @param objects 输出内容
     * 如果最后一个是异常，则以异常输出
     */
    void w(Object ...objects);

    /**
     * 错误日志输出系列方法
     * @param objects 输出内容
     * 如果最后一个是异常，则以异常输出
     */
    void e(Object ...objects);

}
