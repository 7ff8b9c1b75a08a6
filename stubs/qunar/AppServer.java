// Stand-in for the maker's app server API (qunar.AppServer): an app code and the ip of one of its
// servers; the token carries both.
package qunar;

public class AppServer {
    private final String app;
    private final String ip;

    public AppServer(String app, String ip) {
        this.app = app;
        this.ip = ip;
    }

    public String getApp() {
        return app;
    }

    public String getIp() {
        return ip;
    }

    public String getToken() {
        return app + "@" + ip;
    }
}
