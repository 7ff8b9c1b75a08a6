// Stand-in for the maker's tracing client (qunar.tc.qtracer.Constants).
package qunar.tc.qtracer;

public final class Constants {
    private Constants() {
    }

    public enum DubboStatus {
        CONSUMER_SENT, CONSUMER_RECEIVED, CONSUMER_EXCEPTION, PROVIDER_RECEIVED, PROVIDER_COMPLETED, PROVIDER_EXCEPTION
    }
}
