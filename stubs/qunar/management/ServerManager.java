// Stand-in for the app server's side of the maker's ops console (qunar.management.ServerManager):
// holds the hooks that ManagementServlet drives. The app code is the system property qunar.app,
// the ip qunar.server.ip or else the first non-loopback IPv4 address.
package qunar.management;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import qunar.AppServer;
import qunar.agile.LocalHost;

public class ServerManager {
    private static final ServerManager INSTANCE = new ServerManager();

    final Map<String, Switchable> switchers = new ConcurrentHashMap<String, Switchable>();
    final Map<String, HealthChecker> checkers = new ConcurrentHashMap<String, HealthChecker>();
    final Map<String, InfoReporter> reporters = new ConcurrentHashMap<String, InfoReporter>();
    final Map<Pattern, RequestHandler> handlers = new ConcurrentHashMap<Pattern, RequestHandler>();
    private final AppConfig appConfig;

    private ServerManager() {
        String ip = System.getProperty("qunar.server.ip");
        if (ip == null) {
            Iterator<java.net.Inet4Address> addresses = LocalHost.getNoLoopBackV4().iterator();
            ip = addresses.hasNext() ? addresses.next().getHostAddress() : "127.0.0.1";
        }
        appConfig = new AppConfig(new AppServer(System.getProperty("qunar.app", "app"), ip));
    }

    public static ServerManager getInstance() {
        return INSTANCE;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public AppServer decodeAppServer(String token) {
        int at = token == null ? -1 : token.lastIndexOf('@');
        if (at < 0) {
            return new AppServer("", "");
        }
        return new AppServer(token.substring(0, at), token.substring(at + 1));
    }

    public void addSwitcher(String name, Switchable switcher) {
        switchers.put(name, switcher);
    }

    public void addHealthChecker(String name, HealthChecker checker) {
        checkers.put(name, checker);
    }

    public void addInfoReporter(String name, InfoReporter reporter) {
        reporters.put(name, reporter);
    }

    public void addRequestHandler(String regex, RequestHandler handler) {
        handlers.put(Pattern.compile(regex), handler);
    }
}
