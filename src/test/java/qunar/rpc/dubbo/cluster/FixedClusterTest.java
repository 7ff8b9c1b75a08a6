/*
 * Loads the fixed Cluster extension and joins a static directory of three AddressInvokers: one
 * failing, one down and one up. The URL orders them by address with forks=3, and each test adds
 * its own retries value.
 */
package qunar.rpc.dubbo.cluster;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.directory.StaticDirectory;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import qunar.rpc.Greeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FixedClusterTest {
    private final List<Invoker<Greeter>> invokers = Arrays.<Invoker<Greeter>>asList(
            new AddressInvoker("10.0.0.1:1", "fails"), new AddressInvoker("10.0.0.2:2", "down"), new AddressInvoker("10.0.0.3:3", "up"));

    private Object call(String parameters) {
        // forks=3 matches the three ordered names; FixedSelectorTest shows a mismatch is rejected.
        URL url = URL.valueOf("dubbo://127.0.0.1/qunar.rpc.Greeter?ordered=10.0.0.1:1;10.0.0.2:2;10.0.0.3:3&forks=3&" + parameters);
        Invoker<Greeter> cluster = ExtensionLoader.getExtensionLoader(Cluster.class).getExtension("fixed")
                .join(new StaticDirectory<Greeter>(url, invokers));
        return cluster.invoke(new RpcInvocation("hello", new Class<?>[]{String.class}, new Object[]{"x"})).getValue();
    }

    @Test
    public void aFailedProviderPassesTheCallToTheNextAvailableOne() {
        assertEquals("10.0.0.3:3", call("retries=1"));
    }

    @Test
    public void withoutRetriesTheLastFailureIsThrown() {
        try {
            call("retries=0");
            fail();
        } catch (RpcException e) {
            assertEquals("failed at 10.0.0.1:1", e.getMessage());
        }
    }
}
