/*
 * Dubbo Cluster extension that joins a directory into one invoker. For each call it builds a
 * FixedSelector from the URL's parameters and tries invokers in the order the selector yields,
 * returning the first result. Null or unavailable invokers are skipped and not counted. Each
 * RpcException is kept and counts as one try, and once tries exceed retries the loop stops and the
 * last exception is thrown.
 */
package qunar.rpc.dubbo.cluster;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;
import com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker;

import java.util.List;

/**
 * 按照 FixedSelector 的固定顺序调用, 失败时依次重试下一个
 */
public class FixedCluster implements Cluster {

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new AbstractClusterInvoker<T>(directory) {
            @Override
            protected Result doInvoke(Invocation invocation, List<Invoker<T>> invokers, LoadBalance loadbalance) throws RpcException {
                URL url = getUrl();
                // initCode defaults to 0 and forks to the current number of invokers; ordered
                // stays null when the URL has no such parameter. A new selector is built for each
                // call, so a change in the directory's invoker list shows on the next call.
                FixedSelector<T> selector = new FixedSelector<T>(invokers,
                        url.getParameter("initCode", 0),
                        url.getParameter(Constants.RETRIES_KEY, Constants.DEFAULT_RETRIES),
                        url.getParameter(Constants.FORKS_KEY, invokers.size()),
                        url.getParameter("ordered"));

                RpcException last = null;
                int tries = 0;
                for (Invoker<T> invoker : selector.select(selector.getInitCode())) {
                    if (invoker == null || !invoker.isAvailable()) {
                        continue;
                    }
                    try {
                        // Only RpcException is caught; any other runtime exception from an invoker
                        // leaves at once without trying the next one.
                        return invoker.invoke(invocation);
                    } catch (RpcException e) {
                        last = e;
                    }
                    // With retries=0 the first failure makes tries 1, and 1 > 0 ends the loop.
                    // With retries=1 a second invoker is tried, because only the second failure
                    // makes tries exceed it.
                    if (++tries > selector.getRetries()) {
                        break;
                    }
                }
                // last is null when every yielded invoker was null or unavailable, or when none
                // was yielded; the generic exception then names the interface.
                throw last != null ? last : new RpcException(
                        "No available provider of " + getInterface().getName() + " in fixed order");
            }
        };
    }
}
