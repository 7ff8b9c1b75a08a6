// Stand-in for the maker's access control base (qunar.servlet.AccessControlHandler): watches its
// rules file, path under the folder named by the system property qunar.conf, and loads it when it
// appears or changes; a request to the handler reloads it at once and answers its text.
package qunar.servlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.AppServer;
import qunar.management.AppConfig;
import qunar.management.RequestHandler;
import qunar.management.ServerManager;

public abstract class AccessControlHandler implements RequestHandler {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final ServerManager manager;
    protected final AppServer server;
    protected final AppConfig app;
    private final File file;
    private long loaded;

    protected AccessControlHandler(ServerManager manager, String path) {
        this.manager = manager;
        this.app = manager.getAppConfig();
        this.server = app.getServer();
        this.file = new File(System.getProperty("qunar.conf", "conf"), path);
        new Timer("access-control" + path, true).schedule(new TimerTask() {
            @Override
            public void run() {
                if (file.exists() && file.lastModified() != loaded) {
                    reload();
                }
            }
        }, 1000, 1000);
    }

    protected abstract void load(File file);

    private synchronized void reload() {
        loaded = file.lastModified();
        load(file);
    }

    @Override
    public String handle(Matcher request) throws Exception {
        reload();
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected String next(Iterator<String> it) {
        return it.hasNext() ? it.next() : "";
    }

    protected Set<String> split(String names) {
        Set<String> result = new LinkedHashSet<String>();
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                result.add(name.trim());
            }
        }
        return result;
    }

    protected String errorForbidden() {
        return "access forbidden: app " + app.getName() + " does not allow this caller";
    }
}
