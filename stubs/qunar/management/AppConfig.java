// Stand-in for the maker's ops console API: this app's code and this server.
package qunar.management;

import qunar.AppServer;

public class AppConfig {
    private final AppServer server;

    AppConfig(AppServer server) {
        this.server = server;
    }

    public String getName() {
        return server.getApp();
    }

    public AppServer getServer() {
        return server;
    }
}
