// Stand-in for the maker's HTTP client library (qunar.hc.HttpPool): a pooled Apache client run as
// an app server service.
package qunar.hc;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.w3c.dom.Element;

import qunar.Service;

public class HttpPool implements Service {
    private CloseableHttpClient client;

    @Override
    public void init(String name, Element config) {
        client = HttpClients.custom().setMaxConnTotal(200).setMaxConnPerRoute(50).build();
    }

    public HttpClient getClient() {
        return client;
    }

    @Override
    public void destroy() {
        try {
            client.close();
        } catch (IOException ignored) {
            // closing quietly
        }
    }
}
