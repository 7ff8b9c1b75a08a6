/*
 * Test fixture whose static helpers stand up an in-process ZooKeeper, export a GreeterImpl over
 * the dubbo protocol on a free port, and build a direct-URL reference to that export. Further
 * helpers run Jetty with given servlet mappings, poll a condition and do an HTTP GET. Tests chain
 * them, as in export, then refer(...).get() for a proxy, or jetty(...) to reach the management
 * servlets. None of the helpers stops what it starts.
 */
package qunar.rpc;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.Servlet;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import qunar.tc.qtracer.impl.QTraceClientGetter;

/** Starts what the host programs start in production: ZooKeeper, a Dubbo provider and consumer, Jetty. */
public final class TestDubbo {

    /**
     * attachment reads the provider thread's RpcContext, so it returns what the consumer side put
     * on the call; traceId reports the trace current while the call is served.
     */
    public static class GreeterImpl implements Greeter {
        @Override
        public String hello(String name) {
            return "hello " + name;
        }

        @Override
        public String fail(String why) {
            // Lets tests see how a provider exception and its message travel back to the caller.
            throw new IllegalStateException(why);
        }

        @Override
        public String attachment(String key) {
            return RpcContext.getContext().getAttachment(key);
        }

        @Override
        public String traceId() {
            return QTraceClientGetter.getClient().getCurrentTraceId();
        }
    }

    public static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is then closed. The port is
        // only known to be free at that moment, not reserved for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An in-process ZooKeeper; answers its registry address. */
    public static String startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        int port = freePort();
        // One temp directory holds both snapshots and logs; 60 is the client connection limit and
        // 2000 ms the tick time.
        ServerCnxnFactory.createFactory(port, 60).startup(new ZooKeeperServer(dir, dir, 2000));
        return "zookeeper://127.0.0.1:" + port + "?client=zkclient";
    }

    private static ApplicationConfig application(String name) {
        ApplicationConfig application = new ApplicationConfig(name);
        // With QoS off, Dubbo opens no QoS port for the application config.
        application.setQosEnable(false);
        return application;
    }

    /** Exports a GreeterImpl on a free port; registry "N/A" registers nowhere. */
    public static ServiceConfig<Greeter> export(String registry, String filter, Map<String, String> parameters) throws Exception {
        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(application("test-provider"));
        service.setRegistry(new RegistryConfig(registry));
        service.setProtocol(new ProtocolConfig("dubbo", freePort()));
        service.setInterface(Greeter.class);
        service.setRef(new GreeterImpl());
        // Tests pass null, or a filter extension name such as blocking.
        service.setFilter(filter);
        service.setParameters(parameters);
        service.export();
        return service;
    }

    /** A reference to the exported service, straight to its URL. */
    public static ReferenceConfig<Greeter> refer(ServiceConfig<Greeter> service, Map<String, String> parameters) {
        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(application("test-consumer"));
        reference.setInterface(Greeter.class);
        // A direct URL bypasses any registry; the reference is only created when the caller
        // invokes get().
        reference.setUrl("dubbo://127.0.0.1:" + service.getProtocol().getPort());
        reference.setParameters(parameters);
        return reference;
    }

    /** Starts Jetty on a free port with the servlets at their paths; answers its base URL. */
    public static String jetty(Map<String, Class<? extends Servlet>> servlets) throws Exception {
        Server server = new Server(freePort());
        ServletContextHandler context = new ServletContextHandler();
        for (Map.Entry<String, Class<? extends Servlet>> e : servlets.entrySet()) {
            context.addServlet(e.getValue(), e.getKey());
        }
        server.setHandler(context);
        server.start();
        // The port is read back from the started server, because freePort's number was chosen
        // before Jetty bound it.
        return "http://127.0.0.1:" + server.getURI().getPort();
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms. The final assert calls the condition once more, so a
        // condition that turns true at the very end still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue("condition not met in time", condition.call());
    }

    /** GETs the URL; answers the status code, a space and the body. */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so for those the
        // body is read from the error stream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole body as one token; an empty body yields
        // an empty string.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return code + " " + (scanner.hasNext() ? scanner.next() : "");
        }
    }
}
