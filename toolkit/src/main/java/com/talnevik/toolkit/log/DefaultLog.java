/*
 * Writes every level to System.out with a short prefix: [ ] for debug and info, [-] for warn and
 * [=] for error. Any Throwable's stack trace is printed right after the message line.
 */
package com.talnevik.toolkit.log;

import com.talnevik.toolkit.TempStringBuilder;

/**
 * 默认日志实现
 * 使用 System.out 输出
 *
 */
class DefaultLog extends AbstractLog {

    /** 单例对象 */
    static final DefaultLog INSTANCE;

    static {
        // Boolean.parseBoolean gives false for an unset property or any text other than true in
        // any letter case, so debug lines are dropped unless logr.default.debug=true.
        boolean debug = Boolean.parseBoolean(System.getProperty("logr.default.debug"));
        INSTANCE = new DefaultLog(debug);
    }

    private final boolean debug;

    private DefaultLog(boolean debug) {
        super(TempStringBuilder.INSTANCE);
        this.debug = debug;
    }

    // -------- 以下是方法实现 --------

    public boolean isD() {
        return debug;
    }

    public void debug(String msg) {
        if (debug) System.out.println("[ ] " + msg);
    }

    public void info(String msg) {
        System.out.println("[ ] " + msg);
    }

    public void warn(String msg) {
        System.out.println("[-] " + msg);
    }


    public void warn(String msg, Throwable e) {
        System.out.println("[-] " + msg);
        e.printStackTrace(System.out);
    }

    public void error(String msg) {
        System.out.println("[=] " + msg);
    }

    public void error(String msg, Throwable e) {
        System.out.println("[=] " + msg);
        e.printStackTrace(System.out);
    }

}
