// Stand-in for the maker's tracing client (qunar.tc.qtracer.TraceInfo): the trace and span a
// remote caller handed on.
package qunar.tc.qtracer;

public class TraceInfo {
    final String traceId;
    final String spanId;

    public TraceInfo(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }
}
