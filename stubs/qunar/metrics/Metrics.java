// Stand-in for the maker's metrics library (qunar.metrics.Metrics): one timer per name and tags,
// kept in a Dropwizard registry.
package qunar.metrics;

import com.codahale.metrics.MetricRegistry;

import java.util.Map;
import java.util.TreeMap;

public final class Metrics {
    private static final MetricRegistry registry = new MetricRegistry();

    private Metrics() {
    }

    public static TimerBuilder timer(String name) {
        return new TimerBuilder(name);
    }

    /** Every timer, keyed by its name and tags. */
    public static Map<String, com.codahale.metrics.Timer> timers() {
        return registry.getTimers();
    }

    public static class TimerBuilder {
        private final String name;
        private final Map<String, String> tags = new TreeMap<String, String>();

        TimerBuilder(String name) {
            this.name = name;
        }

        public TimerBuilder tag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public Timer get() {
            return new Timer(registry.timer(name + tags));
        }
    }
}
