/*
 * Exports Greeter with the blocking filter and serves ManagementServlet. It then drives the
 * /_/config/blocking/dubbo endpoints to block, unlock and clear Greeter.hello. Each response lists
 * the blocked and unlocked sets, and the test checks each state's effect on calls.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.rpc.RpcException;

import java.util.Collections;

import org.junit.Test;

import qunar.management.ManagementServlet;
import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class DubboBlockingFilterTest {

    @Test
    public void opsRequestsBlockUnlockAndClearAMethod() throws Exception {
        Greeter greeter = TestDubbo.refer(TestDubbo.export("N/A", "blocking", null), null).get();
        String blocking = TestDubbo.jetty(Collections.singletonMap("/_/*", ManagementServlet.class)) + "/_/config/blocking/dubbo";
        assertEquals("hello a", greeter.hello("a"));

        // Once blocked, hello fails with an RpcException naming the method, while attachment on
        // the same service still answers.
        assertEquals("200 blocked=[qunar.rpc.Greeter.hello] unlocked=[]\n\n", TestDubbo.get(blocking + "/block/qunar.rpc.Greeter.hello"));
        try {
            greeter.hello("b");
            fail();
        } catch (RpcException e) {
            assertEquals("blocked: qunar.rpc.Greeter.hello", e.getMessage());
        }
        assertNull(greeter.attachment("other methods pass"));

        // Unlock moves the method from the blocked set to the unlocked set, and hello answers
        // again.
        assertEquals("200 blocked=[] unlocked=[qunar.rpc.Greeter.hello]\n\n", TestDubbo.get(blocking + "/unlock/qunar.rpc.Greeter.hello"));
        assertEquals("hello c", greeter.hello("c"));
        // Blocking again and then clearing empties both sets, and the method answers once more.
        TestDubbo.get(blocking + "/block/qunar.rpc.Greeter.hello");
        assertEquals("200 blocked=[] unlocked=[]\n\n", TestDubbo.get(blocking + "/clear/qunar.rpc.Greeter.hello"));
        assertEquals("hello d", greeter.hello("d"));
    }
}
