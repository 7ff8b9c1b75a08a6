/*
 * Times every Dubbo call on the provider and consumer side, with one timer per interface method
 * and argument count. Both nested filters share TimerFilter and differ only in the metric name
 * they pass in. invoke looks up or creates the timer and starts it. It stops the timer in a
 * finally block, so failed calls and thrown exceptions are timed too.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

import qunar.metrics.DefaultMetrics;
import qunar.metrics.Metrics;
import qunar.metrics.Timer;

public class DubboMetricsFilter {

    @Activate(group = "provider")
    public static class Provider extends TimerFilter {

        public Provider() {
            super(DefaultMetrics.dubboProviderTimer.metricName());
        }
    }

    @Activate(group = "consumer")
    public static class Consumer extends TimerFilter {

        public Consumer() {
            super(DefaultMetrics.dubboConsumerTimer.metricName());
        }

    }

    private static abstract class TimerFilter implements Filter {
        private final String metricName;

        private TimerFilter(String metric) {
            this.metricName = metric;
        }

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            String clazz = invoker.getInterface().getSimpleName();
            String method = invocation.getMethodName();
            Object[] args = invocation.getArguments();
            Timer.Context context = getContext(metricName, clazz, method, args);
            try {
                return invoker.invoke(invocation);
            } finally {
                context.stop();
            }
        }

        /**
         * A bounded cache of timers capped at 2000 keys, so many distinct methods cannot grow it
         * without limit. Entries beyond the cap are evicted.
         */
        private final ConcurrentMap<String, Timer> timers = new ConcurrentLinkedHashMap.Builder<String, Timer>()
                .maximumWeightedCapacity(2000).build();

        private final Timer.Context getContext(String metric, String clazz, String method, Object[] args) {
            int len = clazz.length() + method.length() + 3;
            // The key is the simple interface name, the method and the argument count. For
            // example, FooService.query with two arguments gives "FooService_query_2", so
            // overloads with different arity get separate timers.
            final String key = new StringBuilder(len).append(clazz).append('_').append(method).append('_').append(args.length).toString();

            Timer timer = timers.get(key);

            if (timer == null) {
                timer = Metrics.timer(metric).tag("method", key).get();
                // Two threads may each build a timer for the same key. putIfAbsent keeps the first
                // one stored, and the other thread switches to it, so all calls record into one
                // timer.
                Timer stored = timers.putIfAbsent(key, timer);
                if (stored != null) {
                    timer = stored;
                }
            }

            return timer.time();
        }
    }

}
