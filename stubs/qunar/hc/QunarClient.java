// Stand-in for the maker's HTTP client library (qunar.hc.QunarClient).
package qunar.hc;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class QunarClient {
    private QunarClient() {
    }

    public static HttpClient createDefaultClient() {
        return HttpClients.createDefault();
    }
}
