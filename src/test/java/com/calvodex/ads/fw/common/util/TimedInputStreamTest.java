/*
 * Checks that TimedInputStream passes bytes through until its 200 ms deadline and then reports end
 * of stream from both read forms, even though byte 9 is still unread.
 */
package com.calvodex.ads.fw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

public class TimedInputStreamTest {

    @Test
    public void readsPassUntilTheDeadline() throws Exception {
        TimedInputStream in = new TimedInputStream(new ByteArrayInputStream(new byte[] {7, 8, 9}), 200);
        assertEquals(7, in.read());
        byte[] buf = new byte[1];
        assertEquals(1, in.read(buf, 0, 1));
        assertEquals(8, buf[0]);
        Thread.sleep(300);
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buf, 0, 1));
    }
}
