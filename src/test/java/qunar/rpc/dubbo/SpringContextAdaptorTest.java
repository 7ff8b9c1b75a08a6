/*
 * Points the framework at a services file and a Spring root file through system properties, then
 * starts it. The test fetches the greeter bean from the spring service and calls it, and checks
 * that SERVER_STOP leaves the Spring context inactive.
 */
package qunar.rpc.dubbo;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import qunar.QunarServer;
import qunar.rpc.Greeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SpringContextAdaptorTest {

    @Test
    public void appServerLoadsTheSharedContextAndReleasesItOnStop() {
        System.setProperty("qunar.services", "spring-services.xml");
        System.setProperty("spring.root", "spring-beanRefContext.xml");
        QunarServer.SERVER_START();
        SpringContextAdaptor spring = QunarServer.getService("spring");
        Greeter greeter = spring.getBean("greeter");
        assertEquals("hello a", greeter.hello("a"));

        QunarServer.SERVER_STOP();
        // The cast is needed because isActive is declared on ConfigurableApplicationContext.
        assertFalse(((ConfigurableApplicationContext) spring.getConext()).isActive());
    }
}
