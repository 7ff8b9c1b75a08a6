/*
 * Checks RpcListenableFuture.wrap over the future that Dubbo leaves in RpcContext after an async
 * call. A successful call completes the wrapper with the provider's return value, and a failing
 * one yields an ExecutionException whose cause carries the provider's message.
 */
package qunar.rpc.concurrent;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.protocol.dubbo.FutureAdapter;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RpcListenableFutureTest {

    /**
     * Must run right after an async call on the same thread, because RpcContext holds only the
     * latest call's future.
     */
    private static RpcListenableFuture<String> wrap() {
        return RpcListenableFuture.wrap((FutureAdapter<String>) RpcContext.getContext().<String>getFuture());
    }

    @Test
    public void wrappedFutureCompletesWithTheValueOrTheProvidersException() throws Exception {
        // async=true makes each proxy call return at once and leave its future in RpcContext.
        Greeter greeter = TestDubbo.refer(TestDubbo.export("N/A", null, null), Collections.singletonMap("async", "true")).get();
        greeter.hello("a");
        assertEquals("hello a", wrap().get(5, TimeUnit.SECONDS));

        // The return value is ignored; the outcome is read from the future fetched just after.
        greeter.fail("boom");
        RpcListenableFuture<String> failed = wrap();
        try {
            failed.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
    }
}
