/*
 * Starts the framework's services, then runs Jetty on port 8080 with four servlet mappings:
 * HttpJsonMapping under /imapp, the thread pool and stop-service servlets, and ManagementServlet
 * under /_. main blocks in join while Jetty runs. A JVM shutdown hook stops Jetty first and the
 * framework after it.
 */
package qunar.rpc.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import qunar.QunarServer;
import qunar.management.ManagementServlet;
import qunar.rpc.dubbo.servlet.HttpJsonMapping;
import qunar.rpc.servlet.StopServiceServlet;
import qunar.rpc.servlet.ThreadPoolServlet;

/** Starts the provider's services, then serves the library's servlets on port 8080 until stopped. */
public class Provider {

    public static void main(String[] args) throws Exception {
        QunarServer.SERVER_START();
        final Server jetty = new Server(8080);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(HttpJsonMapping.class, "/imapp/*");
        context.addServlet(ThreadPoolServlet.class, "/threadpool");
        // StopServiceServlet reads this value under its own TIMEOUT_PARAM_NAME.
        context.addServlet(StopServiceServlet.class, "/stopservice").setInitParameter(StopServiceServlet.TIMEOUT_PARAM_NAME, "30");
        context.addServlet(ManagementServlet.class, "/_/*");
        jetty.setHandler(context);
        // The hook is registered before Jetty starts, so a shutdown that begins during startup
        // still runs it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    jetty.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                QunarServer.SERVER_STOP();
            }
        });
        jetty.start();
        jetty.join();
    }
}
