/*
 * Starts a trace on the test thread and calls the provider through a reference configured with
 * attachment.qtrace=false. The provider reports the same trace id as the consumer, while its
 * method sees no qtraceid or qspanid attachment. Closing the outer scope leaves no current trace.
 */
package qunar.rpc.dubbo;

import java.util.Collections;

import org.junit.Test;

import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;
import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.impl.QTraceClientGetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class QTraceFilterTest {

    @Test
    public void providerSpanCarriesOnTheConsumersTraceUnlessQtraceIsOff() throws Exception {
        Greeter greeter = TestDubbo.refer(TestDubbo.export("N/A", null, null),
                Collections.singletonMap("attachment.qtrace", "false")).get();
        QTraceClient client = QTraceClientGetter.getClient();
        QTraceScope outer = client.startTrace("test");
        String traceId = client.getCurrentTraceId();
        assertNotNull(traceId);
        // the provider span carries on the trace the consumer attached
        assertEquals(traceId, greeter.traceId());
        assertNull(greeter.attachment("qtraceid"));
        assertNull(greeter.attachment("qspanid"));
        outer.close();
        // After the outer scope closes, the thread has no current trace id.
        assertNull(client.getCurrentTraceId());
    }
}
