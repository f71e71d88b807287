package com.talnevik.toolkit.log.j;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Handler that writes to System.out instead of System.err.
 */
public class JLoggingConsoleHandler extends StreamHandler {

    /**
     * The formatter's offset is set to construction time, so each line shows the time elapsed
     * since then. The first record states that absolute moment with its zone.
     */
    public JLoggingConsoleHandler() {
        super(System.out, new JLoggingFormatter());
        long now = System.currentTimeMillis();
        ((JLoggingFormatter) getFormatter()).setTimeOffset(now);
        String msg = "Time offset: " +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(now));
        publish(new LogRecord(Level.INFO, msg));
    }

    /**
     * No time offset is set here, and the given formatter is used as it is.
     */
    public JLoggingConsoleHandler(Formatter formatter) {
        super(System.out, formatter);
    }

    /**
     * Overridden to flush after printing.
     */
    @Override
    public void publish(LogRecord record) {
        // Flushing after every record makes output appear at once instead of waiting in the stream
        // buffer.
        super.publish(record);
        flush();
    }

    /**
     * Override StreamHandler.close to do a flush but not to close the output stream.
     * That is, we do <b>not</b> close {@code System.out}.
     */
    @Override
    public void close() {
        // This only flushes, because closing the stream would close System.out for the whole
        // process.
        flush();
    }

}
