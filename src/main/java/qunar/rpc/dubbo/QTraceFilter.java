/*
 * Two Dubbo filters wrap each remote call in a trace scope, one on the consumer side and one on
 * the provider side. The consumer starts a scope and annotates it, then passes the current trace
 * id and the next child span id as the attachments qtraceid and qspanid. The provider reads those
 * attachments to start its own scope inside the caller's trace. On both sides a per-method qtrace
 * URL parameter, true by default, can turn tracing off, and the scope is closed after the call
 * whether it returns or throws.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import qunar.tc.qtracer.Constants;
import qunar.tc.qtracer.QTraceClient;
import qunar.tc.qtracer.QTraceScope;
import qunar.tc.qtracer.TraceInfo;
import qunar.tc.qtracer.impl.QTraceClientGetter;

/**
 * Only a holder for the two nested filters, which Dubbo activates by group.
 */
public class QTraceFilter {

    @Activate(group = { "consumer" })
    public static class Consumer implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
            // Looked up per method name, so qtrace=false can be set on a single method, whose
            // calls then pass through untouched.
            boolean isTrace = invoker.getUrl().getMethodParameter(inv.getMethodName(), "qtrace", true);
            if (!isTrace) return invoker.invoke(inv);

            RpcContext context = RpcContext.getContext();
            QTraceClient traceClient = QTraceClientGetter.getClient();
            QTraceScope scope = traceClient.startTrace("dubbo_consumer:" + invoker.getInterface().getName() + ":" + inv.getMethodName());
            scope.addAnnotation("IP", context.getLocalAddressString());
            scope.addAnnotation("QTRACE_TYPE", "DUBBO");
            scope.addAnnotation("dubbo_url", context.getUrl().toString());
            scope.addAnnotation("dubbo_remote_addr", context.getRemoteAddressString());
            scope.addAnnotation("dubbo_remote_host", context.getRemoteHostName());
            // The attachments are set before invoke so that the outgoing request carries them to
            // the provider filter.
            context.setAttachment("qtraceid", traceClient.getCurrentTraceId());
            context.setAttachment("qspanid", traceClient.getNextChildSpanId());
            // Time annotations mark send, receive and failure, giving the scope its timeline.
            scope.addTimeAnnotation(Constants.DubboStatus.CONSUMER_SENT.name());

            try {
                Result result = invoker.invoke(inv);
                scope.addAnnotation("QTRACE_STATUS", "OK");
                scope.addTimeAnnotation(Constants.DubboStatus.CONSUMER_RECEIVED.name());
                return result;
            } catch (RpcException e) {
                scope.addAnnotation("QTRACE_STATUS", "ERROR");
                scope.addTimeAnnotation(Constants.DubboStatus.CONSUMER_EXCEPTION.name());
                scope.addAnnotation("exception", e.getMessage());
                throw e;
            } finally {
                // Closing in finally ends the scope on every path.
                scope.close();
            }
        }
    }

    @Activate(group = { "provider" })
    public static class Provider implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
            boolean isTrace = invoker.getUrl().getMethodParameter(inv.getMethodName(), "qtrace", true);
            if (!isTrace) return invoker.invoke(inv);

            RpcContext context = RpcContext.getContext();
            QTraceClient traceClient = QTraceClientGetter.getClient();
            // Both ids come from the request's attachments, written by the consumer filter.
            String currentTraceId = context.getAttachment("qtraceid");
            String currentSpanId = context.getAttachment("qspanid");
            // Passing the caller's ids places this scope in the same trace as the consumer's.
            QTraceScope scope = traceClient.startTrace("dubbo_provider:" + invoker.getInterface().getName() + ":" + inv.getMethodName(), new TraceInfo(currentTraceId, currentSpanId));
            scope.addAnnotation("IP", context.getLocalAddressString());
            scope.addAnnotation("QTRACE_TYPE", "DUBBO");
            scope.addAnnotation("dubbo_url", context.getUrl().toString());
            scope.addAnnotation("dubbo_remote_addr", context.getRemoteAddressString());
            scope.addAnnotation("dubbo_remote_host", context.getRemoteHostName());
            scope.addTimeAnnotation(Constants.DubboStatus.PROVIDER_RECEIVED.name());

            try {
                Result result = invoker.invoke(inv);
                scope.addAnnotation("QTRACE_STATUS", "OK");
                scope.addTimeAnnotation(Constants.DubboStatus.PROVIDER_COMPLETED.name());
                return result;
            } catch (RpcException e) {
                scope.addAnnotation("QTRACE_STATUS", "ERROR");
                scope.addTimeAnnotation(Constants.DubboStatus.PROVIDER_EXCEPTION.name());
                scope.addAnnotation("exception", e.getMessage());
                throw e;
            } finally {
                scope.close();
            }
        }
    }
}
