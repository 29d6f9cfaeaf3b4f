package com.calvodex.ads.fw.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that reports end of stream once the given timeout has elapsed
 *
 */
public class TimedInputStream extends FilterInputStream {
    private final long deadline;

    public TimedInputStream(InputStream in, long timeout) {
        super(in);
        // The deadline is fixed at construction, so time before the first read counts.
        deadline = System.currentTimeMillis() + timeout;
    }

    @Override
    public int read() throws IOException {
        // Checked only before each read, so a read that is already blocked is not cut off.
        if (System.currentTimeMillis() > deadline) {
            return -1; // return EOF
        }
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (System.currentTimeMillis() > deadline) {
            return -1; // return EOF
        }
        return super.read(b, off, len);
    }

}
