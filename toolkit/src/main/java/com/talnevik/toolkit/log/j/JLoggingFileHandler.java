/*
 * File handler that timestamps its records relative to its own creation time. It first writes a
 * line giving that absolute start time, so relative times can be mapped back to wall-clock time.
 */
package com.talnevik.toolkit.log.j;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * JDK util.logging.FileHandler 替代品，用来在第一行的时候输出时间位移
 */
@SuppressWarnings("all")
public class JLoggingFileHandler extends FileHandler {

    private final long timeOffset;

    public JLoggingFileHandler() throws IOException, SecurityException {
        timeOffset = System.currentTimeMillis();
        JLoggingFormatter formatter = new JLoggingFormatter();
        formatter.setTimeOffset(timeOffset);
        setFormatter(formatter);

        logTimeOffset();
    }

    private void logTimeOffset() {
        String msg = "Time offset: " +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(timeOffset));
        publish(new LogRecord(Level.INFO, msg));
    }

    @Override
    public synchronized void setLevel(Level level) throws SecurityException {
        Level originalLevel = getLevel();
        super.setLevel(level);
        // StreamHandler drops records below its level, so a start line published while the level
        // was OFF was lost. It is written again when the handler is enabled, for example on a
        // change from OFF to INFO.
        if (originalLevel == Level.OFF && level != Level.OFF) {
            // this means we were disabled, and are being enabled now
            logTimeOffset();
        }
    }

}
