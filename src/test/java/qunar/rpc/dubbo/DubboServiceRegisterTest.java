/*
 * Runs end to end through ZooKeeper. The provider is exported to the registry, and the management
 * healthcheck and info pages are checked. /_/offline writes one override node under the service's
 * configurators path, and Dubbo applies it by re-exporting with disabled=true, after which a
 * registry-based consumer finds no provider. /_/online removes the node and the consumer recovers;
 * a second round checks that switching repeats.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import java.util.Collections;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.junit.Test;

import qunar.management.ManagementServlet;
import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DubboServiceRegisterTest {

    @Test
    public void opsConsoleTakesTheExportedServiceOfflineAndOnlineThroughZooKeeper() throws Exception {
        String registry = TestDubbo.startZooKeeper();
        ServiceConfig<Greeter> service = TestDubbo.export(registry, null, null);
        String ops = TestDubbo.jetty(Collections.singletonMap("/_/*", ManagementServlet.class));
        assertTrue(TestDubbo.get(ops + "/_/healthcheck").startsWith("200 dubbo: ok"));
        String info = TestDubbo.get(ops + "/_/info");
        assertTrue(info, info.contains("qunar.rpc.Greeter = dubbo://") && info.contains("Registry = zookeeper://127.0.0.1"));

        ZkClient zk = new ZkClient(registry.substring("zookeeper://".length(), registry.indexOf('?')));
        String configurators = "/dubbo/qunar.rpc.Greeter/configurators";
        assertEquals("200 dubbo offline: true\n", TestDubbo.get(ops + "/_/offline"));
        List<String> overrides = zk.getChildren(configurators);
        assertEquals(1, overrides.size());
        assertTrue(overrides.get(0), overrides.get(0).startsWith("override%3A%2F%2F")
                && overrides.get(0).contains("disabled%3Dtrue") && overrides.get(0).contains("dynamic%3Dfalse"));
        awaitExport(true);
        // The helper's direct URL is cleared and a registry set, so the consumer finds the
        // provider through ZooKeeper. check=false lets get() succeed while no provider is
        // available.
        ReferenceConfig<Greeter> reference = TestDubbo.refer(service, null);
        reference.setUrl(null);
        reference.setRegistry(new RegistryConfig(registry));
        reference.setScope("remote");
        reference.setCheck(false);
        final Greeter greeter = reference.get();

        // The consumer learns of the override asynchronously, so the test polls until a call fails
        // with no provider available.
        TestDubbo.await(() -> {
            try {
                greeter.hello("b");
                return false;
            } catch (RpcException e) {
                return e.getMessage().contains("No provider available");
            }
        });

        assertEquals("200 dubbo online: true\n", TestDubbo.get(ops + "/_/online"));
        assertTrue(zk.getChildren(configurators).isEmpty());
        // Waits for the re-export without disabled, then polls until a call succeeds through the
        // registry.
        awaitExport(false);
        TestDubbo.await(() -> {
            try {
                return "hello c".equals(greeter.hello("c"));
            } catch (RpcException e) {
                return false;
            }
        });

        // Dubbo has re-exported with and without the override's parameters; switching again still works.
        assertEquals("200 dubbo offline: true\n", TestDubbo.get(ops + "/_/offline"));
        assertEquals(1, zk.getChildren(configurators).size());
        awaitExport(true);
        assertEquals("200 dubbo online: true\n", TestDubbo.get(ops + "/_/online"));
        assertTrue(zk.getChildren(configurators).isEmpty());
    }

    /**
     * Polls the disabled parameter on the URL of the first exporter the dubbo protocol holds,
     * reading false when the parameter is absent.
     */
    private static void awaitExport(boolean disabled) throws Exception {
        TestDubbo.await(() -> DubboProtocol.getDubboProtocol().getExporters().iterator().next()
                .getInvoker().getUrl().getParameter("disabled", false) == disabled);
    }
}
