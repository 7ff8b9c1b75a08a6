/*
 * Publishes one stream written through a BufferFile whose file the server places under its keep or
 * temp directory, chosen from the path. publish closes the buffer and returns a
 * ByteArrayStreamHook carrying the bytes when they stayed under the server's buffer limit.
 * Otherwise it returns an HttpHook with the server's hosts and the path, so the gzip file can be
 * fetched over HTTP. All data must be written to openStream before publish is called.
 */
package qunar.rpc.publish.netty;

import java.io.OutputStream;

import qunar.agile.Closer;
import qunar.rpc.publish.BufferFile;
import qunar.rpc.publish.ByteArrayStreamHook;
import qunar.rpc.publish.StreamHook;
import qunar.rpc.publish.StreamPublisher;

class CowerPublisher implements StreamPublisher {
    private final BufferFile bf;
    private final HttpFileServer hfs;
	private final String path;

    CowerPublisher(String path, HttpFileServer hfs) {
    	this.path=path;
        this.hfs=hfs;
        this.bf = new BufferFile(hfs.sanitizeUri(path), hfs.getMaxBufferSize());
    }

    @Override
    public StreamHook publish() {
        // Closing first finishes the gzip file, so bf.length() below is its compressed size.
        Closer.close(bf);
        if (bf.isBuffer()) {
            ByteArrayStreamHook bash = new ByteArrayStreamHook();
            bash.setArray(bf.toByteArray());
            bash.setCreateTime(System.currentTimeMillis());
            return bash;
        } else {
        	HttpHook hh = new HttpHook();
        	hh.setHosts(hfs.getHosts());
        	hh.setLength(bf.length());
        	hh.setPath(path);
        	hh.setCreateTime(System.currentTimeMillis());
        	return hh;
        }
    }

    @Override
    public OutputStream openStream() {
        return bf;
    }

}
