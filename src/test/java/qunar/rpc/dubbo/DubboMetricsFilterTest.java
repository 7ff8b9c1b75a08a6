/*
 * Makes two successful hello calls and one failing fail call, then checks the provider and
 * consumer timers. Each timer is named side{method=Interface_method_argumentCount}; hello with one
 * argument, for example, is counted under Greeter_hello_1.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.rpc.RpcException;

import org.junit.Test;

import qunar.metrics.Metrics;
import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DubboMetricsFilterTest {

    @Test
    public void everyCallIsTimedOnBothSidesUnderInterfaceMethodAndArgumentCount() throws Exception {
        Greeter greeter = TestDubbo.refer(TestDubbo.export("N/A", null, null), null).get();
        greeter.hello("a");
        greeter.hello("b");
        try {
            greeter.fail("c");
            fail();
        } catch (RpcException | IllegalStateException expected) {
            // a failed call is timed too
        }
        for (String side : new String[]{"dubbo_provider", "dubbo_consumer"}) {
            assertEquals(2, Metrics.timers().get(side + "{method=Greeter_hello_1}").getCount());
            assertEquals(1, Metrics.timers().get(side + "{method=Greeter_fail_1}").getCount());
        }
    }
}
