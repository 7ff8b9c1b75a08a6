/*
 * Exports a service with registry N/A and checks that the thread pool servlet, after the 200
 * status, prints active count 0, core and maximum size 200 and some pool size, each keyed by that
 * server's port.
 */
package qunar.rpc.servlet;

import java.util.Collections;

import org.junit.Test;

import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertTrue;

public class ThreadPoolServletTest {

    @Test
    public void printsThePoolFiguresOfEachDubboServer() throws Exception {
        int port = TestDubbo.export("N/A", null, null).getProtocol().getPort();
        String figures = TestDubbo.get(TestDubbo.jetty(Collections.singletonMap("/threadpool", ThreadPoolServlet.class)) + "/threadpool");
        String prefix = "qunar\\.rpc\\.threadpool\\.port" + port + "\\.";
        assertTrue(figures, figures.matches("200 " + prefix + "activeCount=0\n" + prefix + "corePoolSize=200\n"
                + prefix + "maximumPoolSize=200\n" + prefix + "poolSize=\\d+\n"));
    }
}
