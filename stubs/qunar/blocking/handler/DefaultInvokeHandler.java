// Stand-in for the maker's blocking library (qunar.blocking.handler.DefaultInvokeHandler): blocks
// or unlocks calls by key; unlocked keys pass, blocked keys fail.
package qunar.blocking.handler;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import qunar.blocking.base.Context;
import qunar.blocking.filter.Response;

public abstract class DefaultInvokeHandler<I, R> {
    public final Set<String> blocked = new ConcurrentSkipListSet<String>();
    public final Set<String> unlocked = new ConcurrentSkipListSet<String>();

    protected abstract String key(I input);

    /** Fills the response that a blocked call gets. */
    protected abstract void reject(String key, R response);

    public Context<I, R> unlockHandle(I input, R response) {
        return unlocked.contains(key(input)) ? new Context<I, R>(Context.Status.SUCCESS, response) : null;
    }

    public Context<I, R> handle(I input, R response) {
        String key = key(input);
        if (!blocked.contains(key)) {
            return null;
        }
        reject(key, response);
        return new Context<I, R>(Context.Status.FAIL, response);
    }

    /** Dubbo invocations keyed as interface.method. */
    public static DefaultInvokeHandler<Invocation, Response> buildDubboTopN() {
        return new DefaultInvokeHandler<Invocation, Response>() {
            @Override
            protected String key(Invocation invocation) {
                return invocation.getAttachment(Constants.PATH_KEY) + "." + invocation.getMethodName();
            }

            @Override
            protected void reject(String key, Response response) {
                response.ret = new RpcResult(new RpcException(RpcException.FORBIDDEN_EXCEPTION, "blocked: " + key));
            }
        };
    }
}
