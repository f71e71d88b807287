/*
 * Formats a LogRecord as one line made of the time since a set offset (zero-padded seconds, then
 * three-digit milliseconds), the level, the message with any MessageFormat parameters filled in,
 * the logger name in brackets when enabled, and any stack trace. The line is assembled in a
 * builder borrowed from the provider, which is released after toString.
 */
package com.talnevik.toolkit.log.j;

import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.StringBuilderProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * 自定义输出日志格式
 */
public class JLoggingFormatter extends Formatter {

    private final StringBuilderProvider sbProvider;

    /** 是否输出 loggerName */
    private final boolean appendLoggerName;

    /**
     * Stays 0 until setTimeOffset is called, and in that case the printed time counts milliseconds
     * since the epoch instead of since start.
     */
    private long timeOffset;

    /**
     * 缺省构造函数
     */
    public JLoggingFormatter() {
        this(JLoggingFactory.SB_INSTANCE, true);
    }

    public JLoggingFormatter(StringBuilderProvider sbProvider, boolean appendLoggerName) {
        this.sbProvider = sbProvider;
        this.appendLoggerName = appendLoggerName;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public String format(LogRecord record) {
        StringBuilder sb = sbProvider.get();
        // Clears any text the borrowed builder still holds before this record is written.
        sb.setLength(0);

        // Records older than the offset print as zero. Example: 73045 ms after the offset gives 73
        // seconds and 45 millis, written as 000073.045.
        long lineTime = Math.max(record.getMillis() - timeOffset, 0);

        appendSeconds(sb, lineTime / 1000);
        sb.append('.');
        appendMillis(sb, lineTime % 1000);

        sb.append(' ')
                .append(record.getLevel())
                .append(" : ");

        appendMessage(sb, record);
        if (appendLoggerName) {
            appendLogger(sb, record);
        }
        appendException(sb, record);
        sb.append('\n');
        String out = sb.toString();
        sbProvider.release(sb);
        return out;
    }

    /**
     * 格式化秒部分
     */
    private void appendSeconds(StringBuilder sb, long seconds) {
        // Pads to six digits for values up to 99999. From 100000 seconds on, the number is written
        // unpadded and the column widens.
        if (seconds < 10) {
            sb.append("00000");// 0-9s
        }
        else if (seconds < 100) {
            sb.append("0000");// 10-99s
        }
        else if (seconds < 1000) {
            sb.append("000");// 100-999s
        }
        else if (seconds < 10000) {
            sb.append("00");// 1000-9999s
        }
        else if (seconds < 100000) {
            sb.append("0");// 10000-99999s
        }
        sb.append(seconds);
    }

    /**
     * 格式化毫秒部分
     */
    private void appendMillis(StringBuilder sb, long millis) {
        if (millis < 10) {
            sb.append("00");// 0-9ms
        }
        else if (millis < 100) {
            sb.append("0");// 10-99ms
        }
        sb.append(millis);
    }

    /**
     * 输出日志内容
     * @param sb StringBuilder缓冲
     */
    private void appendMessage(StringBuilder sb, LogRecord record) {
        Object[] args = record.getParameters();
        String msg;
        // Without parameters the message text is used as is, so braces in it are not interpreted.
        if (args == null || args.length == 0) {
            msg = record.getMessage();
        }
        else {
            try {
                // Example: the pattern "loaded {0} items" with parameters [5] gives "loaded 5
                // items". A malformed pattern falls back to the raw text followed by the parameter
                // list.
                msg = MessageFormat.format(
                        record.getMessage(),
                        args);
            }
            catch (Exception e) {
                // 格式化失败时直接拼接参数
                msg = record.getMessage() + " " + Arrays.toString(args);
            }
        }
        sb.append(msg);
    }

    /**
     * 输出日志的loggerName
     * @param sb StringBuilder缓冲
     */
    private void appendLogger(StringBuilder sb, LogRecord record) {
        sb.append("    ");// 4个空格作为loggerName的前缀
        // 补齐固定宽度，并对齐loggerName到末尾
        int l = 100 - sb.length();
        for (int i = 0; i < l; i++) {
            sb.append(' ');
        }
        sb.append('[');
        if (Str.notEmpty(record.getLoggerName())) {
            sb.append(record.getLoggerName());
        }
        sb.append(']');
    }

    /**
     * 输出异常或出错信息
     * @param sb StringBuilder缓冲
     */
    private void appendException(StringBuilder sb, LogRecord record) {
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading println puts the stack trace on its own line, after the message and
            // logger name.
            pw.println();
            record.getThrown()
                    .printStackTrace(pw);
            pw.close();
            sb.append(sw.toString());
        }
    }

}
