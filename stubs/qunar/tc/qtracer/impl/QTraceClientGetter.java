// Stand-in for the maker's tracing client (qunar.tc.qtracer.impl.QTraceClientGetter).
package qunar.tc.qtracer.impl;

import qunar.tc.qtracer.QTraceClient;

public final class QTraceClientGetter {
    private static final QTraceClient CLIENT = new QTraceClient();

    private QTraceClientGetter() {
    }

    public static QTraceClient getClient() {
        return CLIENT;
    }
}
