/*
 * Exports a Greeter provider against a ZooKeeper registry and speaks the Dubbo telnet protocol to
 * its port over one raw socket. The info command with an interface name must list the registry and
 * the service URL, and without a name it must ask for one.
 */
package qunar.rpc.dubbo.telnethandler;

import com.alibaba.dubbo.config.ServiceConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qunar.rpc.Greeter;
import qunar.rpc.TestDubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoTelnetHandlerTest {

    @Test
    public void infoListsRegistriesAndTheServiceUrlOrAsksForTheInterface() throws Exception {
        ServiceConfig<Greeter> service = TestDubbo.export(TestDubbo.startZooKeeper(), null, null);
        try (Socket socket = new Socket("127.0.0.1", service.getProtocol().getPort())) {
            String answer = telnet(socket, "info qunar.rpc.Greeter");
            // (?s) lets the trailing .* span the lines after the service URL, and \d+ matches the
            // registry port, which varies from run to run.
            assertTrue(answer, answer.matches("(?s)-+registries-+\nzookeeper://127\\.0\\.0\\.1:\\d+/\\S+\n"
                    + "-+services-+\ndubbo://\\S+/qunar\\.rpc\\.Greeter\\?\\S+\n.*"));
            assertEquals("Please provide interface full name\r\ndubbo>", telnet(socket, "info"));
        }
    }

    private static String telnet(Socket socket, String command) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        StringBuilder answer = new StringBuilder();
        // Both commands share one connection, so each reply is read one char at a time only up to
        // the dubbo> prompt and the next command starts clean.
        while (!answer.toString().endsWith("dubbo>")) {
            answer.append((char) in.read());
        }
        return answer.toString();
    }
}
