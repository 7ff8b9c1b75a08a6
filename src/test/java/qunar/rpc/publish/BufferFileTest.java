/*
 * Checks that BufferFile keeps written bytes in memory up to its limit and then moves them all to
 * its gzip file, first for single bytes and then for chunks. Each test gunzips the file after
 * close to count the bytes it holds.
 */
package qunar.rpc.publish;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BufferFileTest {

    private static int gunzippedLength(File file) throws Exception {
        int length = 0;
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            while (in.read() >= 0) {
                length++;
            }
        }
        return length;
    }

    @Test
    public void singleBytesMoveToTheFileAfterTheBufferIsFull() throws Exception {
        File file = File.createTempFile("buffer", ".gz");
        BufferFile buffer = new BufferFile(file, 4);
        for (int i = 0; i < 4; i++) {
            buffer.write(i);
        }
        assertTrue(buffer.isBuffer());
        assertEquals(4, buffer.toByteArray().length);
        // The fifth byte passes the limit of 4, so the buffer is dropped and toByteArray gives
        // null; after close the file holds all 5 bytes.
        buffer.write(4);
        assertFalse(buffer.isBuffer());
        assertNull(buffer.toByteArray());
        buffer.close();
        assertEquals(5, gunzippedLength(file));
        // Once the data is in the file, length reports the size of the compressed file on disk.
        assertEquals(file.length(), buffer.length());
    }

    @Test
    public void aChunkThatWouldFillTheBufferMovesToTheFile() throws Exception {
        File file = File.createTempFile("buffer", ".gz");
        BufferFile buffer = new BufferFile(file, 10);
        buffer.write(new byte[9], 0, 9);
        assertTrue(buffer.isBuffer());
        assertEquals(9, buffer.length());
        // 9 buffered bytes plus 1 reach the limit of 10, so a chunk that fills the buffer moves to
        // the file, while 4 single bytes in a buffer of 4 stayed in memory.
        buffer.write(new byte[1], 0, 1);
        assertFalse(buffer.isBuffer());
        buffer.close();
        assertEquals(10, gunzippedLength(file));
    }
}
