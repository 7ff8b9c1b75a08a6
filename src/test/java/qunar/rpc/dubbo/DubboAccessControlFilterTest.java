/*
 * Tests both sides of the access-control filter. Before the class runs, a rule file is written in
 * a temporary conf directory and system properties set the app name and server IP. The provider
 * test calls the filter directly with a proxy invoker and hand-made invocations; the consumer test
 * checks the token the consumer side attaches.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.ProxyFactory;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DubboAccessControlFilterTest {

    @BeforeClass
    public static void configure() throws Exception {
        File conf = Files.createTempDirectory("conf").toFile();
        new File(conf, "config").mkdir();
        // One tab-separated rule: interface, method, then the comma-separated apps allowed to call
        // it, here guest-app and other-app for Greeter.hello.
        Files.write(new File(conf, "config/dubboaccess").toPath(), "qunar.rpc.Greeter\thello\tguest-app,other-app\n".getBytes());
        System.setProperty("qunar.conf", conf.getPath());
        System.setProperty("qunar.app", "own-app");
        System.setProperty("qunar.server.ip", "10.0.0.1");
    }

    @Test
    public void providerRefusesAppsOutsideTheMethodsRuleFromOtherHosts() throws Exception {
        DubboAccessControlFilter.Provider filter = new DubboAccessControlFilter.Provider();
        // handle(null) returns the loaded rule text, which shows the file under qunar.conf was
        // read.
        assertTrue(filter.handle(null).startsWith("qunar.rpc.Greeter\thello"));
        Invoker<Greeter> invoker = ExtensionLoader.getExtensionLoader(ProxyFactory.class).getAdaptiveExtension()
                .getInvoker(new TestDubbo.GreeterImpl(), Greeter.class, URL.valueOf("dubbo://10.0.0.1:20880/qunar.rpc.Greeter"));
        String forbidden = "access forbidden: app own-app does not allow this caller";

        // The address goes into this thread's RpcContext, and filter.invoke below runs on the same
        // thread and sees it.
        RpcContext.getContext().setRemoteAddress("10.9.9.9", 4000);
        // Tokens have the form app@ip. An unlisted app and a missing token are both refused, while
        // a listed app and the provider's own app pass. attachment has no rule, so it goes through
        // and returns null since no attachment has key x.
        assertEquals(forbidden, call(filter, invoker, "hello", "stranger@10.9.9.9"));
        assertEquals(forbidden, call(filter, invoker, "hello", null));
        assertEquals("hello x", call(filter, invoker, "hello", "guest-app@10.9.9.9"));
        assertEquals("hello x", call(filter, invoker, "hello", "own-app@10.9.9.9"));
        assertEquals(null, call(filter, invoker, "attachment", "stranger@10.9.9.9"));

        for (String localHost : new String[]{"127.0.0.1", "10.0.0.1"}) {
            RpcContext.getContext().setRemoteAddress(localHost, 4000);
            assertEquals("hello x", call(filter, invoker, "hello", "stranger@10.9.9.9"));
        }
    }

    @Test
    public void consumerAttachesItsServerToken() throws Exception {
        Greeter greeter = TestDubbo.refer(TestDubbo.export("N/A", null, null), null).get();
        // The provider echoes the token back, built as app@ip from qunar.app and qunar.server.ip.
        assertEquals("own-app@10.0.0.1", greeter.attachment("Q-Server-Token"));
    }

    private static String call(DubboAccessControlFilter.Provider filter, Invoker<Greeter> invoker, String method, String token) {
        RpcInvocation invocation = new RpcInvocation(method, new Class<?>[]{String.class}, new Object[]{"x"});
        if (token != null) {
            invocation.setAttachment("Q-Server-Token", token);
        }
        Result result = filter.invoke(invoker, invocation);
        // Returns the exception message when the Result carries one, otherwise the returned value.
        return result.hasException() ? result.getException().getMessage() : (String) result.getValue();
    }
}
