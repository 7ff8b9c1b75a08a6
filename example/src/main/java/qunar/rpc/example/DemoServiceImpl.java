/*
 * Provider side of the demo service. hello builds a greeting, and report fills a stream from the
 * HttpFileServer publish service with size bytes and returns the hook that publish gives back, for
 * the consumer to read the bytes from.
 */
package qunar.rpc.example;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import qunar.QunarServer;
import qunar.rpc.publish.PublishService;
import qunar.rpc.publish.StreamPublisher;
import qunar.rpc.publish.StreamHook;

public class DemoServiceImpl implements DemoService {

    @Override
    public String hello(String name) {
        return "hello " + name;
    }

    @Override
    public StreamHook report(int size) {
        PublishService publishService = QunarServer.getService("HttpFileServer");
        StreamPublisher publisher = publishService.createPublisher(true);
        try {
            OutputStream out = publisher.openStream();
            for (int i = 0; i < size; i++) {
                // write(int) keeps the low byte, and the bytes cycle a to z; for example i = 27
                // gives 'a' + 1, which is 'b'.
                out.write('a' + i % 26);
            }
        } catch (IOException e) {
            // The interface method declares no checked exceptions, so a write failure is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
        return publisher.publish();
    }
}
