// Stand-in for the maker's tracing client (qunar.tc.qtracer.QTraceClient): spans nest per thread.
package qunar.tc.qtracer;

import java.util.UUID;

public class QTraceClient {
    static final ThreadLocal<QTraceScope> CURRENT = new ThreadLocal<QTraceScope>();

    /** A child of this thread's current span, else a new trace. */
    public QTraceScope startTrace(String name) {
        QTraceScope parent = CURRENT.get();
        if (parent == null) {
            return start(newTraceId(), "1", name, null);
        }
        return start(parent.traceId, parent.spanId + "." + ++parent.children, name, parent);
    }

    /** Carries on the given trace and span; a new trace when they are null. */
    public QTraceScope startTrace(String name, TraceInfo info) {
        if (info.traceId == null || info.spanId == null) {
            return start(newTraceId(), "1", name, CURRENT.get());
        }
        return start(info.traceId, info.spanId, name, CURRENT.get());
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private QTraceScope start(String traceId, String spanId, String name, QTraceScope parent) {
        QTraceScope scope = new QTraceScope(traceId, spanId, name, parent);
        CURRENT.set(scope);
        return scope;
    }

    public String getCurrentTraceId() {
        QTraceScope current = CURRENT.get();
        return current == null ? null : current.traceId;
    }

    /** The id the next child of the current span will carry. */
    public String getNextChildSpanId() {
        QTraceScope current = CURRENT.get();
        return current == null ? null : current.spanId + "." + (current.children + 1);
    }
}
