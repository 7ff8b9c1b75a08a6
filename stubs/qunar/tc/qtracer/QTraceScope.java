// Stand-in for the maker's tracing client (qunar.tc.qtracer.QTraceScope): one span; close() ends it
// and logs it.
package qunar.tc.qtracer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QTraceScope {
    private static final Logger log = LoggerFactory.getLogger(QTraceScope.class);

    final String traceId;
    final String spanId;
    final QTraceScope parent;
    int children;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> annotations = new LinkedHashMap<String, String>();

    QTraceScope(String traceId, String spanId, String name, QTraceScope parent) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.name = name;
        this.parent = parent;
    }

    public void addAnnotation(String key, String value) {
        annotations.put(key, value);
    }

    public void addTimeAnnotation(String name) {
        annotations.put(name, String.valueOf(System.currentTimeMillis() - start));
    }

    public void close() {
        QTraceClient.CURRENT.set(parent);
        log.info("trace={} span={} name={} annotations={} duration={}ms", traceId, spanId, name, annotations,
                System.currentTimeMillis() - start);
    }
}
