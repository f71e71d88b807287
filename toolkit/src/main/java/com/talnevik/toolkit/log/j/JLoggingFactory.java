/*
 * Builds JLog handles backed by java.util.logging after settling how LogManager is configured. A
 * configuration file is applied when it exists; otherwise the root logger is reset to a single
 * console handler. All created logs share one SharedStringBuilder, which the default
 * JLoggingFormatter constructor also uses.
 */
package com.talnevik.toolkit.log.j;

import com.talnevik.toolkit.SharedStringBuilder;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * 内部 java.util.logging 实现日志输出工厂类
 *
 * -Djava.util.logging.config.file=d:/tmp/logging.properties
 *
 */
public class JLoggingFactory implements LogFactory {

    /** StringBuilder 共享 */
    static final SharedStringBuilder SB_INSTANCE = new SharedStringBuilder(128, 1024);

    /**
     * 使用默认配置的实现句柄
     * 如果监测到 properties 配置文件没有，则使用默认配置
     */
    public JLoggingFactory() {
        // When the property names an existing file nothing is done here, because LogManager reads
        // java.util.logging.config.file itself when it initialises.
        String filename = System.getProperty("java.util.logging.config.file");
        if (filename == null || !new File(filename).exists()) {
            setDefaultConfig(filename);
        }
    }

    /**
     * 使用指定配置的实现句柄
     * @param filepath 日志配置文件路径
     */
    public JLoggingFactory(String filepath) throws IOException {
        if (filepath != null && new File(filepath).exists()) {
            // Clears existing handlers and levels before the file's settings are applied.
            LogManager.getLogManager().reset();
            try (InputStream is = new FileInputStream(filepath)) {
                LogManager.getLogManager().readConfiguration(is);
            }
        }
        else {
            setDefaultConfig(filepath);
        }
    }

    /**
     * 使用指定配置的实现句柄
     * @param is 输入流
     */
    public JLoggingFactory(InputStream is) throws IOException {

        // The stream is read but not closed here, so closing it stays with the caller.
        LogManager.getLogManager()
                .reset();
        LogManager.getLogManager()
                .readConfiguration(is);
    }

    public Log build(String qname) {
        return new JLog(qname, SB_INSTANCE, true);
    }

    public Log build(Class<?> clazz) {
        // getCanonicalName returns null for anonymous and local classes, and that null is passed
        // on as the name.
        return new JLog(clazz.getCanonicalName(), SB_INSTANCE, true);
    }

    /**
     * 重置日志配置，并使用控制台输出作为默认配置
     */
    private static void setDefaultConfig(String filename) {
        try {
            LogManager.getLogManager()
                    .reset();
            Logger globalLogger = LogManager.getLogManager()
                    .getLogger("");// JUL的顶级Logger
            // Creating the console handler immediately publishes a Time offset line, which appears
            // before the two messages below.
            globalLogger.addHandler(new JLoggingConsoleHandler());// 添加控制台输出handler

            globalLogger.log(Level.INFO, "Using default configuration for logging.");
            if (filename != null) {
                globalLogger.log(Level.WARNING, "Missing logging configuration file: " + filename);
            }
        }
        catch (Exception e) {
            // Configuration failures are printed and swallowed, so no constructor fails through
            // this path.
            e.printStackTrace();
        }
    }
}
