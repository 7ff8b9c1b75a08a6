/*
 * Starts the app server once with a temporary store and the publish-services.xml services file,
 * then publishes random data through the HttpFileServer service and reads it back through the
 * returned hook. Output of 1000 bytes comes back as an in-memory hook, and 300000 bytes come back
 * as an HTTP hook that can be read twice. A once-only publish is deleted from the store's temp
 * tree after its first read, and stopping the server removes the keep and temp trees.
 */
package qunar.rpc.publish.netty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import qunar.QunarServer;
import qunar.rpc.TestDubbo;
import qunar.rpc.publish.ByteArrayStreamHook;
import qunar.rpc.publish.PublishService;
import qunar.rpc.publish.StreamHook;
import qunar.rpc.publish.StreamPublisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpFileServerTest {
    private static File store;

    @BeforeClass
    public static void start() throws Exception {
        store = Files.createTempDirectory("store").toFile();
        // Both properties must be set before SERVER_START so the started services see them.
        System.setProperty("qunar.store", store.getPath());
        System.setProperty("qunar.services", "publish-services.xml");
        QunarServer.SERVER_START();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size gives the same payload for a given size on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    private static StreamHook publish(byte[] data, boolean once) throws Exception {
        PublishService service = QunarServer.getService("HttpFileServer");
        StreamPublisher publisher = service.createPublisher(once);
        publisher.openStream().write(data);
        return publisher.publish();
    }

    private static byte[] read(StreamHook hook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = hook.openInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void outputWithinTheBufferTravelsInline() throws Exception {
        byte[] data = bytes(1000);
        StreamHook hook = publish(data, false);
        assertTrue(hook instanceof ByteArrayStreamHook);
        assertArrayEquals(data, read(hook));
    }

    @Test
    public void largerOutputTravelsOverHttpAndReadsBackIdentical() throws Exception {
        byte[] data = bytes(300000);
        StreamHook hook = publish(data, false);
        assertTrue(hook instanceof HttpHook);
        assertArrayEquals(data, read(hook));
        assertArrayEquals(data, read(hook));
    }

    @Test
    public void onceFileReadsBackOnceAndIsGoneAfter() throws Exception {
        byte[] data = bytes(5000);
        HttpHook hook = (HttpHook) publish(data, true);
        assertArrayEquals(data, read(hook));
        // The once file lives under publisher/temp in the store, at the hook's path; await polls
        // until it is deleted, and then the hook opens null.
        File file = new File(store, "publisher/temp/" + hook.getPath());
        TestDubbo.await(() -> !file.exists());
        assertNull(hook.openInputStream());
    }

    @Test
    public void destroyRemovesTheStoreTrees() throws Exception {
        publish(bytes(5000), false);
        QunarServer.SERVER_STOP();
        assertFalse(new File(store, "publisher/keep").exists());
        assertFalse(new File(store, "publisher/temp").exists());
        // The server is static and shared by every test in the class, and JUnit fixes no order, so
        // it is restarted for the tests that may run after this one.
        QunarServer.SERVER_START();
    }
}
