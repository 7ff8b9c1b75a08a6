/*
 * Adapts a Dubbo asynchronous call into a Guava listenable future. wrap registers a response
 * callback on the adapter's underlying future, and that callback completes this future with either
 * the returned value or the failure.
 */
package qunar.rpc.concurrent;

import com.alibaba.dubbo.remoting.exchange.ResponseCallback;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.protocol.dubbo.FutureAdapter;
import com.google.common.util.concurrent.AbstractFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcListenableFuture<T> extends AbstractFuture<T> {
    private final static Logger logger = LoggerFactory.getLogger(RpcListenableFuture.class);

    public static <U> RpcListenableFuture<U> wrap(FutureAdapter<U> futureAdapter) {
        return new RpcListenableFuture<U>(futureAdapter);
    }

    /**
     * Private, so wrap is the only way to build one. The callback is attached here before the
     * instance is returned, so a response cannot arrive before anything is listening.
     */
    private RpcListenableFuture(FutureAdapter<T> futureAdapter) {
        futureAdapter.getFuture().setCallback(new ResponseCallback() {
            @Override
            public void done(Object result) {
                if (!(result instanceof Result)) {
                    logger.error("result must instanceOf Result");
                    setException(new IllegalStateException("result must instanceOf Result"));
                    return;
                }

                // A Result that carries an exception fails the future with that exception.
                // Otherwise its value is cast unchecked to T and set.
                Result res = (Result) result;
                if (res.hasException()) {
                    logger.error("Rpc request error", res.getException());
                    setException(res.getException());
                } else {
                    set((T) res.getValue());
                }
            }

            @Override
            public void caught(Throwable exception) {
                logger.error("Rpc request error", exception);
                setException(exception);
            }
        });
    }
}
