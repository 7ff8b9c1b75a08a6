// Stand-in for the maker's metrics library (qunar.metrics.DefaultMetrics): the library's metric names.
package qunar.metrics;

public enum DefaultMetrics {
    dubboProviderTimer("dubbo_provider"),
    dubboConsumerTimer("dubbo_consumer");

    private final String metricName;

    DefaultMetrics(String metricName) {
        this.metricName = metricName;
    }

    public String metricName() {
        return metricName;
    }
}
