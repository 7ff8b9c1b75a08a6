package qunar.rpc.dubbo.servlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.junit.Test;

import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpJsonMappingTest {

    @Test
    public void mappedPathsAnswerTheGenericCallAsJavaScript() throws Exception {
        String registry = TestDubbo.startZooKeeper();
        System.setProperty("dubbo.application.name", "test-web");
        System.setProperty("dubbo.registry.address", registry);
        TestDubbo.export(registry, null, null);
        Map<String, Class<? extends Servlet>> servlets = new HashMap<String, Class<? extends Servlet>>();
        servlets.put("/imapp/*", HttpJsonMapping.class);
        servlets.put("/other/*", HttpJsonMapping.class);
        String web = TestDubbo.jetty(servlets);

        // The path segment after /imapp/ names the method and the query parameters carry its
        // argument; ver is given empty.
        String ok = TestDubbo.get(web + "/imapp/hello?name=Ann&ver=");
        assertTrue(ok, ok.startsWith("200 {") && ok.contains("ret : true") && ok.contains("data : \"hello Ann\"")
                && ok.contains("errorCode : 0"));
        // substring(4) strips the status and space, so the callback form must be exactly cb.done(
        // body ) around the plain body.
        assertEquals("200 cb.done(" + ok.substring(4) + ")", TestDubbo.get(web + "/imapp/hello?name=Ann&ver=&__callback=cb.done"));
        assertEquals(ok, TestDubbo.get(web + "/imapp/hello?name=Ann&ver=&__callback=alert(1)"));

        assertTrue(TestDubbo.get(web + "/imapp/nowhere").contains("errorCode : 404"));
        // The same servlet answers 400 under /other, 403 for /imapp/ with no method, and 404 for
        // an unknown method.
        assertTrue(TestDubbo.get(web + "/other/hello").contains("errorCode : 400"));
        assertTrue(TestDubbo.get(web + "/imapp/").contains("errorCode : 403"));

        String failed = TestDubbo.get(web + "/imapp/fail?why=boom&qunardebug=1");
        assertTrue(failed, failed.contains("ret : false") && failed.contains("errorCode : 500")
                && failed.contains("errStack : \"com.alibaba.dubbo.rpc.service.GenericException: java.lang.IllegalStateException: boom"));
        // Without qunardebug the failure answer carries no errStack.
        assertFalse(TestDubbo.get(web + "/imapp/fail?why=boom").contains("errStack"));
    }
}
