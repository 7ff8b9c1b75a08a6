/*
 * Runs a Netty HTTP server that serves files written by publishers, and hands out those
 * publishers. init reads the port and buffer limit, creates keep and temp directories under the
 * store root, binds the server and records one host:port entry per non-loopback IPv4 address.
 * createPublisher builds a timestamped path, and sanitizeUri maps that same path both to the file
 * a publisher writes and to the file a GET request reads. Paths ending in ".once" live in the temp
 * directory and are deleted after a successful download; destroy closes the server channel and
 * deletes both directories.
 */
package qunar.rpc.publish.netty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import qunar.QunarServer;
import qunar.Service;
import qunar.agile.Files;
import qunar.agile.LocalHost;
import qunar.agile.Numbers;
import qunar.codec.Code64;
import qunar.concurrent.ManagedExecutors;
import qunar.rpc.publish.PublishService;
import qunar.rpc.publish.StreamPublisher;

public class HttpFileServer implements PublishService, Service {

    private static final Logger        log      = LoggerFactory
                                                        .getLogger(HttpFileServer.class);
    /**
     * One cached pool serves as both the boss and the worker executor for the NIO channel factory.
     */
    private static final ExecutorService executor = ManagedExecutors
                                                        .newCachedThreadPool("dubbofiletransport");
    private Channel                      channel;

    /**
     * Memory limit in bytes for each publisher's BufferFile; init can replace it with the config's
     * maxBufferSize attribute.
     */
    private volatile int                 maxBufferSize = 512000;

    private String keepPath;
    
    private String tempPath;
    
    private List<String> hosts;

    public void init(String name, Element config)
            throws Service.ServiceInitException {
        // A port of 0 triggers the port scan further down instead of a fixed bind.
        int port = Numbers.toInt(config.getAttribute("port"), 0);
        maxBufferSize = Numbers.toInt(config.getAttribute("maxBufferSize"),
                this.maxBufferSize);
        // Example layout: <store>/publisher/keep for kept files and <store>/publisher/temp for
        // ".once" files.
        String rootStore=QunarServer.getQunarStore()+File.separator+"publisher";
        keepPath=rootStore+File.separator+"keep";
        tempPath=rootStore+File.separator+"temp";
        new File(keepPath).mkdirs();
        new File(tempPath).mkdirs();
        
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(executor, executor));

        bootstrap.setPipelineFactory(new HttpStaticFileServerPipelineFactory());
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        bootstrap.setOption("child.reuseAddress", true);
        bootstrap.setOption("child.connectTimeoutMillis", 100);
        if(port==0){
        	// try ports until one can be bound
        	for(int i=8325;i<9000;i++)
        		try {
        			// bind throws when a port is taken, so the catch moves the loop to the next
        			// port and the first success stops it; if every port from 8325 to 8999 fails,
        			// channel stays null and port stays 0.
        			channel = bootstrap.bind(new InetSocketAddress(i));
        			port=i;
        			break;
				} catch (Exception e) {
					e.getMessage();
				}
        }else
        	channel = bootstrap.bind(new InetSocketAddress(port));
        // Each entry joins an address with the bound port, such as "host:8325"; HttpHook tries
        // these entries in list order.
        ArrayList<String> hosts = new ArrayList<>();
        for(Inet4Address addr: LocalHost.getNoLoopBackV4()){
        	hosts.add(addr.getHostAddress()+":"+port);
        }
        this.hosts=Collections.unmodifiableList(hosts);
        log.info("HttpFileServer["+name+"] buffer: "+maxBufferSize+" 启动成功\n"
        		+"hosts:"+hosts+"\n"
        		+"keepPath: "+keepPath+"\n"
        		+"tempPath: "+tempPath+"\n");
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    @Override
    public void destroy() {
        // Deleting keep as well as temp means no hook issued earlier can be fetched from this
        // server after shutdown.
        channel.close();
        Files.deleteTree(new File(tempPath));
        Files.deleteTree(new File(keepPath));
    }
    
    /**
     * SimpleDateFormat keeps internal state, so createPublisher formats under a lock on this
     * instance.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(
			"yyyyMMddHHmmss");

    @Override
    public StreamPublisher createPublisher(boolean once) {
        String td;
        synchronized (format) {
            td = format.format(System.currentTimeMillis());
        }
        // The name is yyyyMMddHHmmss, a dot and System.nanoTime(), plus ".once" when once is true;
        // the nanoTime part makes names created in the same second differ.
        String path=td+"."+System.nanoTime();
        if(once)
        	path+=".once";
        return new CowerPublisher(path,this);
    }
    
    public List<String> getHosts() {
    	return hosts;
    }
    
    /**
     * Returns null if any character is not a space, a dot or accepted by Code64.verify. Used both
     * when a publisher creates its file and when a request is served, so one name maps to one file
     * either way.
     */
    File sanitizeUri(String uri) {
        for(int i=0;i<uri.length();i++){
        	char c=uri.charAt(i);
        	if(c!=' '&&c!='.'&&!Code64.verify(c))
        		return null;
        }
        File file;
        if(uri.endsWith(".once")){
        	file=new File(tempPath, uri);
        }else{
        	file=new File(keepPath, uri);
        }
        return file;
    }

    class HttpStaticFileServerHandler extends SimpleChannelUpstreamHandler {

        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
                throws Exception {
            // The aggregator earlier in the pipeline delivers a whole HttpRequest here rather than
            // separate chunks.
            HttpRequest request = (HttpRequest) e.getMessage();
            if (request.getMethod() != HttpMethod.GET) {
                sendError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED);
                return;
            }

            // substring(1) drops the leading '/', so "/name.once" looks up "name.once" in the temp
            // directory.
            final File file = sanitizeUri(request.getUri().substring(1));
            // A name rejected by sanitizeUri gets the same 404 as a missing file.
            if (file == null || file.isHidden() || !file.exists()) {
                sendError(ctx, HttpResponseStatus.NOT_FOUND);
                return;
            }
            if (!file.isFile() || !file.canRead()) {
                sendError(ctx, HttpResponseStatus.FORBIDDEN);
                return;
            }

            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException fnfe) {
                sendError(ctx, HttpResponseStatus.NOT_FOUND);
                return;
            }
            long fileLength = file.length();

            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            // Content-Length is the compressed file size; the body is sent unchanged and HttpHook
            // unzips it on the client side.
            HttpHeaders.setContentLength(response, fileLength);

            if (HttpHeaders.isKeepAlive(request)) {
                response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
            }

            Channel ch = e.getChannel();

            // Headers go out first, then the ChunkedWriteHandler streams the file from offset 0 in
            // 8192-byte pieces.
            ch.write(response);

            final ChannelFuture writeFuture = ch.write(new ChunkedFile(raf, 0,
                    fileLength, 8192));
            // one-time files are removed once they have been sent
            writeFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    // A failed transfer keeps the ".once" file, so it can be fetched again.
                    if (future.isSuccess() && file.getPath().endsWith(".once")) {
                        file.delete();
                        log.info("下载完毕,删除:" + file);
                    }
                }
            });
            // Without keep-alive, the connection closes once the file is sent; the delete listener
            // above still runs.
            if (!HttpHeaders.isKeepAlive(request)) {
                writeFuture.addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
                throws Exception {
            Channel ch = e.getChannel();
            Throwable cause = e.getCause();
            // Requests rejected as too long by the decoding handlers get 400.
            if (cause instanceof TooLongFrameException) {
                sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                return;
            }

            cause.printStackTrace();
            // Only a still-connected channel can take the 500 reply.
            if (ch.isConnected()) {
                sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }

        /**
         * Every error reply closes the connection after it is written, even for keep-alive
         * requests.
         */
        private void sendError(ChannelHandlerContext ctx,
                HttpResponseStatus status) {
            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
            response.setContent(ChannelBuffers.copiedBuffer("Failure: "
                    + status.toString() + "\r\n", CharsetUtil.UTF_8));

            ctx.getChannel().write(response)
                    .addListener(ChannelFutureListener.CLOSE);
        }

    }

    public class HttpStaticFileServerPipelineFactory implements
            ChannelPipelineFactory {

        /**
         * Handlers run in this order: decode, aggregate to whole requests of up to 65536 bytes,
         * encode responses, stream ChunkedFile bodies, then serve.
         */
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast("decoder", new HttpRequestDecoder());
            pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
            pipeline.addLast("encoder", new HttpResponseEncoder());
            pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
            pipeline.addLast("handler", new HttpStaticFileServerHandler());
            return pipeline;
        }
    }

    /**
     * Starts the server framework, keeps it running for 100 seconds, then stops it.
     */
    public static void main(String[] args) throws InterruptedException {
        QunarServer.SERVER_START();
        Thread.sleep(100000);
        QunarServer.SERVER_STOP();
    }

}
