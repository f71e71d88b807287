package com.talnevik.toolkit.log.j;

import com.talnevik.toolkit.StringBuilderProvider;
import com.talnevik.toolkit.log.AbstractLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * java.util.logging 日志实现: debug 为 FINE, info 为 INFO, warn 为 WARNING, error 为 SEVERE
 */
public class JLog extends AbstractLog {

    private final Logger logger;

    /**
     * @param useParentHandlers whether records also go to the handlers of the parent loggers
     */
    public JLog(String name, StringBuilderProvider sbProvider, boolean useParentHandlers) {
        super(sbProvider);
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(useParentHandlers);
    }

    public boolean isD() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable e) {
        logger.log(Level.WARNING, msg, e);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }
}
