/*
 * Builds log messages by joining the arguments and passes the text to the level methods (debug,
 * info, warn, error) that subclasses implement. Each builder method borrows a StringBuilder from
 * the provider, appends the arguments in order, calls the level method with the resulting String,
 * then hands the builder back with release. The w and e methods also split off a trailing
 * Throwable, so it reaches the two-argument level method instead of being printed as text.
 */
package com.talnevik.toolkit.log;

import com.talnevik.toolkit.StringBuilderProvider;

/**
 * 日志输出抽象类
 *
 */
public abstract class AbstractLog implements Log {
    /**
     * Capacity asked of the provider for each message; longer messages still work because a
     * StringBuilder grows as needed.
     */
    private static final int SB_CAPACITY = 128;

    private final StringBuilderProvider sbProvider;

    /**
     * The provider is stored once and used for every message this log builds.
     */
    public AbstractLog(StringBuilderProvider sbProvider) {
        this.sbProvider = sbProvider;
    }



    /**
     * With no arguments an empty string is still passed to debug, and each null argument is
     * appended as the text null. The message is built even when debug output is off, because isD
     * is not checked here.
     */
    public void d(Object ...args) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        for (Object arg : args) {
            sb.append(arg);
        }
        debug(sb.toString());
        sbProvider.release(sb);
    }
    /**
     * Java overload resolution picks these fixed-arity overloads for one to four arguments, so
     * those calls do not create a varargs array.
     */
    public void d(Object arg1) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        debug(sb.toString());
        sbProvider.release(sb);
    }
    public void d(Object arg1, Object arg2) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        debug(sb.toString());
        sbProvider.release(sb);
    }
    public void d(Object arg1, Object arg2, Object arg3) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        sb.append(arg3);
        debug(sb.toString());
        sbProvider.release(sb);
    }
    public void d(Object arg1, Object arg2, Object arg3, Object arg4) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        sb.append(arg3);
        sb.append(arg4);
        debug(sb.toString());
        sbProvider.release(sb);
    }


    public void i(Object ...args) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        for (Object arg : args) {
            sb.append(arg);
        }
        info(sb.toString());
        sbProvider.release(sb);
    }
    public void i(Object arg1) {
        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        info(sb.toString());
        sbProvider.release(sb);
    }
    public void i(Object arg1, Object arg2) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        info(sb.toString());
        sbProvider.release(sb);
    }
    public void i(Object arg1, Object arg2, Object arg3) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        sb.append(arg3);
        info(sb.toString());
        sbProvider.release(sb);
    }
    public void i(Object arg1, Object arg2, Object arg3, Object arg4) {

        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        sb.append(arg1);
        sb.append(arg2);
        sb.append(arg3);
        sb.append(arg4);
        info(sb.toString());
        sbProvider.release(sb);
    }

    /**
     * Nothing is logged when there are no arguments. Example: w("load ", name, ex) appends "load "
     * and name, then calls warn with that text and ex. w("load ", name) appends both and calls
     * warn with the text alone.
     */
    public void w(Object ...args) {
        if (args.length == 0) {
            return;
        }
        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        for (int i = 0; i < args.length - 1; i++) {
            sb.append(args[i]);
        }
        Object last = args[args.length - 1];
        if (last instanceof Throwable) {
            warn(sb.toString(), (Throwable) last);
        }
        else {
            sb.append(last);
            warn(sb.toString());
        }
        sbProvider.release(sb);
    }

    /**
     * Splits arguments the same way as w, so e(ex) on its own results in error("", ex).
     */
    public void e(Object ...args) {
        if (args.length == 0) {
            return;
        }
        StringBuilder sb = sbProvider.get(SB_CAPACITY);
        for (int i = 0; i < args.length - 1; i++) {
            sb.append(args[i]);
        }
        Object last = args[args.length - 1];
        if (last instanceof Throwable) {
            error(sb.toString(), (Throwable) last);
        }
        else {
            sb.append(last);
            error(sb.toString());
        }
        sbProvider.release(sb);
    }
}
