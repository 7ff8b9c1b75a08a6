// Stand-in for the maker's ops console endpoint, mounted at /_/*: online, offline, healthcheck,
// info and metrics, and any other request to the first handler whose regex matches it.
package qunar.management;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import qunar.metrics.Metrics;

public class ManagementServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ServerManager manager = ServerManager.getInstance();
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        String command = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        if ("online".equals(command) || "offline".equals(command)) {
            for (Map.Entry<String, Switchable> e : manager.switchers.entrySet()) {
                boolean done = "online".equals(command) ? e.getValue().online() : e.getValue().offline();
                out.println(e.getKey() + " " + command + ": " + done);
            }
        } else if ("healthcheck".equals(command)) {
            boolean healthy = true;
            for (Map.Entry<String, HealthChecker> e : manager.checkers.entrySet()) {
                boolean ok = e.getValue().check();
                healthy &= ok;
                out.println(e.getKey() + ": " + (ok ? "ok" : "fail"));
            }
            resp.setStatus(healthy ? 200 : 503);
        } else if ("info".equals(command)) {
            for (InfoReporter reporter : manager.reporters.values()) {
                out.println("[" + reporter.getName() + "]");
                for (Map.Entry<String, String> e : reporter.report().entrySet()) {
                    out.println(e.getKey() + " = " + e.getValue());
                }
            }
        } else if ("metrics".equals(command)) {
            for (Map.Entry<String, com.codahale.metrics.Timer> e : Metrics.timers().entrySet()) {
                out.println(e.getKey() + " count=" + e.getValue().getCount());
            }
        } else {
            String request = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            for (Map.Entry<Pattern, RequestHandler> e : manager.handlers.entrySet()) {
                Matcher matcher = e.getKey().matcher(request);
                if (matcher.matches()) {
                    try {
                        out.println(e.getValue().handle(matcher));
                    } catch (Exception ex) {
                        resp.setStatus(500);
                        out.println(ex);
                    }
                    return;
                }
            }
            resp.setStatus(404);
            out.println("no handler for " + request);
        }
    }
}
