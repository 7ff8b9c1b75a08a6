/*
 * All writes pass through the current stream held in out, which starts as a ByteArrayOutputStream.
 * Both write methods check its size before writing and call changeStream once the limit would be
 * reached. After that, out is no longer a ByteArrayOutputStream, so the switch happens at most
 * once. After close, a caller uses isBuffer to learn whether toByteArray holds the data or only
 * the file does.
 */
package qunar.rpc.publish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

/**
 * Buffers written bytes in memory and switches to a gzipped file once the buffer size is reached.
 */
public class BufferFile extends OutputStream {

    private final int        buffSize;
    private final File       file;
    private OutputStream     out  = new ByteArrayOutputStream();
    /**
     * Package-visible counter of uncompressed bytes written; close replaces it with the on-disk
     * compressed size when the file is in use.
     */
    long                     length = 0;

    public BufferFile(File file, int bufferSize) {
        this.buffSize = bufferSize;
        this.file = file;
    }

    /**
     * Creates or truncates the target file and replays every buffered byte into the gzip stream
     * before out is replaced, so nothing written earlier is lost.
     */
    private void changeStream() throws IOException {
        GZIPOutputStream fos = new GZIPOutputStream(new FileOutputStream(file));
        ((ByteArrayOutputStream) out).writeTo(fos);
        out = fos;
    }
    
    public long length() {
    	return length;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (isBuffer()) {
            ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
            // The switch comes before the byte that would exceed the limit: with buffSize 110 and
            // 110 bytes buffered, the 111th byte goes to the file.
            if (baos.size() >= buffSize) {
                changeStream();
            }
        }
        out.write(b);
        length++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
            // The >= means a write that would exactly fill the buffer also switches: 100 bytes
            // buffered plus len 10 with buffSize 110 moves everything to the file.
            if (baos.size() + len >= buffSize) {
                changeStream();
            }
        }
        out.write(b, off, len);
        length += len;
    }

    public boolean isBuffer() {
        return out instanceof ByteArrayOutputStream;
    }

    public byte[] toByteArray() {
        if (isBuffer()) {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
        // A null result means the data has moved into the gzip file.
        return null;
    }
    @Override
    public void flush() throws IOException {
    	out.flush();
    }
    @Override
    public void close() throws IOException {
        out.close();
        // Only after close has the gzip trailer been written, so file.length() is the final
        // compressed size.
        if(!isBuffer()){
        	length=file.length();
        }
    }

    /**
     * Writes the same UTF-8 text five times, 175 bytes in all, through a 110-byte limit, so the
     * data crosses the limit and ends up in the gzip file.
     */
    public static void main(String[] args) throws IOException {
        BufferFile bf = new BufferFile(new File("/tmp.txt"), 110);
        OutputStreamWriter ow = new OutputStreamWriter(bf, "UTF-8");
        ow.write("sdfafdas地方撒范德萨地方撒");
        ow.write("sdfafdas地方撒范德萨地方撒");
        ow.write("sdfafdas地方撒范德萨地方撒");
        ow.write("sdfafdas地方撒范德萨地方撒");
        ow.write("sdfafdas地方撒范德萨地方撒");
        ow.close();
        bf.close();
        System.out.println("==================");
    }

}
