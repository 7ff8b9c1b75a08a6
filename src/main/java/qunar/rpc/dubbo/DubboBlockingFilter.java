/*
 * Runs each provider-side Dubbo call through a container of blocking handlers before invoking the
 * service. The constructor builds the container with one top-N handler and hands it to a
 * management handler for the blocking/dubbo path. invoke makes two passes over the same handlers,
 * which share one Response. The unlock pass can force the call through or reject it. The check
 * pass can then reject it, which stops the call.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.blocking.base.Context;
import qunar.blocking.filter.BlockingHandlerContainer;
import qunar.blocking.filter.ManageHandler;
import qunar.blocking.filter.Response;
import qunar.blocking.handler.DefaultInvokeHandler;

public class DubboBlockingFilter {

    private final Logger logger = LoggerFactory.getLogger(DubboBlockingFilter.class);

    public static class Provider implements Filter {

        BlockingHandlerContainer<DefaultInvokeHandler<Invocation, Response>> container = null;

        public Provider() {
            initContainer();
            ManageHandler manageHandler = new ManageHandler("^/_/config/blocking/dubbo([^?]*)(.*)");
            manageHandler.setContainer(container);
        }

        void initContainer() {
            container = new BlockingHandlerContainer<DefaultInvokeHandler<Invocation, Response>>();
            container.add(DefaultInvokeHandler.buildDubboTopN());
        }

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

            // With no handlers there is nothing to check, so the call goes straight through.
            if (container == null || container.size() == 0) {
                return invoker.invoke(invocation);
            }
            Response ret = new Response();
            // Unlock pass: the first SUCCESS invokes the service at once and skips the second
            // pass. FAIL returns the handler's prepared result. A null context or any other status
            // moves on to the next handler.
            for (DefaultInvokeHandler handler : container) {
                Context<Invocation, Response> context = handler.unlockHandle(invocation, ret);
                if (context == null) {
                    continue;
                }
                switch (context.status) {
                    case SUCCESS:
                        return invoker.invoke(invocation);
                    case FAIL:
                        return context.response.ret;
                }
            }

            for (DefaultInvokeHandler handler : container) {
                Context<Invocation, Response> context = handler.handle(invocation, ret);
                if (context == null) {
                    continue;
                }
                // Here break only leaves the switch, so after a SUCCESS later handlers still check
                // the call. Only FAIL ends the loop early.
                switch (context.status) {
                    case FAIL:
                        return context.response.ret;
                    case SUCCESS:
                        break;
                }
            }

            // Reached only when no handler rejected the call in either pass.
            return invoker.invoke(invocation);

        }
    }

}
