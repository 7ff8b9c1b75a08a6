/*
 * Runs as a client of the framework: it starts the server, looks up two demo service beans through
 * the Spring adaptor, and makes calls in order. It first makes synchronous calls, then drains
 * report streams, and last makes one async call that it follows through a Guava callback.
 * SERVER_STOP sits in a finally, so it runs even when a call throws. System.exit then ends the JVM
 * whatever non-daemon threads are still alive.
 */
package qunar.rpc.example;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.protocol.dubbo.FutureAdapter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import qunar.QunarServer;
import qunar.rpc.concurrent.RpcListenableFuture;
import qunar.rpc.dubbo.SpringContextAdaptor;
import qunar.rpc.publish.StreamHook;

/** Calls hello for each name given, reads back a small and a large report, makes one async call, and stops. */
public class Consumer {

    public static void main(String[] args) throws Exception {
        QunarServer.SERVER_START();
        try {
            SpringContextAdaptor spring = QunarServer.getService("spring");
            DemoService demo = spring.getBean("demoService");
            for (String name : args) {
                System.out.println(demo.hello(name));
            }
            // Printing the hook's runtime class for each of the two sizes shows which StreamHook
            // implementation the provider handed back for a small and for a large report.
            for (int size : new int[]{1000, 100000}) {
                StreamHook hook = demo.report(size);
                byte[] data = read(hook.openInputStream());
                // Arrays.copyOf pads with zero bytes when fewer than 26 were read, so the prefix
                // is always 26 characters. For any size of 26 or more it is the alphabet that
                // DemoServiceImpl writes.
                System.out.println("report(" + size + ") via " + hook.getClass().getSimpleName() + ": read " + data.length
                        + " bytes, first: " + new String(Arrays.copyOf(data, 26), StandardCharsets.US_ASCII));
            }

            DemoService async = spring.getBean("asyncDemoService");
            async.hello("async");
            // RpcContext is per thread, and the next call on this thread replaces its future, so
            // the future of the async call must be taken right after async.hello. The cast lets
            // RpcListenableFuture.wrap accept it.
            FutureAdapter<String> adapter = (FutureAdapter<String>) RpcContext.getContext().<String>getFuture();
            // Success and failure both count the latch down, so main is released by whichever
            // callback runs.
            final CountDownLatch answered = new CountDownLatch(1);
            Futures.addCallback(RpcListenableFuture.wrap(adapter), new FutureCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    System.out.println("async listener got: " + result);
                    answered.countDown();
                }

                @Override
                public void onFailure(Throwable t) {
                    System.out.println("async listener got error: " + t);
                    answered.countDown();
                }
            }, MoreExecutors.directExecutor());
            // After ten seconds with no answer await returns false; the result is ignored, so the
            // program goes on to stop either way.
            answered.await(10, TimeUnit.SECONDS);
        } finally {
            QunarServer.SERVER_STOP();
        }
        System.exit(0);
    }

    /**
     * Copies the stream in 8 KB chunks until read no longer returns a positive count (end of
     * stream gives -1), then closes it and returns every byte read.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
