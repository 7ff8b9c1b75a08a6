/*
 * Checks StopServiceServlet end to end, and checks its init limit. A Greeter provider is exported
 * to ZooKeeper and the servlet is mounted in Jetty. A GET must answer 200, after which the
 * provider's node list empties and its port refuses connections. An init timeout of 601 must make
 * init throw ServletException.
 */
package qunar.rpc.servlet;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.I0Itec.zkclient.ZkClient;
import org.junit.Test;

import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class StopServiceServletTest {

    @Test
    public void getDestroysTheProtocolsSoTheProviderLeavesZooKeeperAndClosesItsPort() throws Exception {
        String registry = TestDubbo.startZooKeeper();
        int port = TestDubbo.export(registry, null, null).getProtocol().getPort();
        String web = TestDubbo.jetty(Collections.singletonMap("/stopservice", StopServiceServlet.class));
        ZkClient zk = new ZkClient(registry.substring("zookeeper://".length(), registry.indexOf('?')));
        String providers = "/dubbo/qunar.rpc.Greeter/providers";
        // Exactly one provider is registered before the stop, so an empty list afterwards shows
        // that this provider left.
        assertEquals(1, zk.getChildren(providers).size());

        assertEquals("200 ", TestDubbo.get(web + "/stopservice"));
        TestDubbo.await(() -> zk.getChildren(providers).isEmpty());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port still open");
        } catch (ConnectException expected) {
            // closed
        }
    }

    @Test(expected = ServletException.class)
    public void timeoutOverTenMinutesFailsInit() throws Exception {
        new StopServiceServlet().init(new ServletConfig() {
            public String getServletName() {
                return "stop";
            }

            public ServletContext getServletContext() {
                return null;
            }

            public String getInitParameter(String name) {
                return StopServiceServlet.TIMEOUT_PARAM_NAME.equals(name) ? "601" : null;
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        });
    }
}
