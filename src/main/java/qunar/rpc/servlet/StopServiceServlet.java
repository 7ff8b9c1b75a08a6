/*
 * Shuts down all Dubbo protocols on an HTTP GET by running ProtocolConfig.destroyAll on a
 * single-thread executor, waiting at most TIMEOUT seconds. Two static flags, shared by every
 * instance, let only one stop run at a time and make the request after a finished stop return
 * without acting.
 */
package qunar.rpc.servlet;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.concurrent.ManagedExecutors;

@Deprecated
public class StopServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 8982345187148606208L;

    public static final String TIMEOUT_PARAM_NAME = "timeout";

    public static int TIMEOUT = 20;

    private static Logger log = LoggerFactory.getLogger(StopServiceServlet.class);

    private static AtomicBoolean runTask = new AtomicBoolean(false);
    private static AtomicBoolean endTask = new AtomicBoolean(false);

    private static final ExecutorService SERVICE = ManagedExecutors.newSingleThreadExecutor();

    /**
     * Errors from destroyAll are logged here, so the future normally completes and get fails only
     * on timeout or interruption.
     */
    private static Callable<Void> destroyTask = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            try {
                ProtocolConfig.destroyAll();
            } catch (Exception e) {
                log.error("call ProtocolConfig.destroyAll error", e);
            }
            return null;
        }
    };

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // After a completed stop, one request clears the flag and returns; the request after it
        // would run destroyAll again.
        if (endTask.compareAndSet(true, false)) {
            return;
        }
        // Only the request that flips runTask to true runs the stop; concurrent ones get 406.
        if (runTask.compareAndSet(false, true)) {

            Future<Void> future = SERVICE.submit(destroyTask);
            try {
                // A timed-out task is not cancelled and may keep running after this request
                // returns.
                future.get(TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.error("execute ProtocolConfig.destroyAll() error", e);
            }
            // endTask is raised before runTask is released, so the next request sees endTask
            // first.
            endTask.set(true);
            runTask.set(false);
        } else {
            resp.sendError(406, "stop task is processing");
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String timeout = config.getInitParameter(TIMEOUT_PARAM_NAME);
        if (!Strings.isNullOrEmpty(timeout)) {
            try {
                int i = Integer.parseInt(timeout);
                // Values above 600 seconds abort init, for example "900"; a non-numeric value is
                // only logged and TIMEOUT keeps its current value, 20 by default.
                if (i > 10 * 60) {
                    throw new ServletException("timeout can not gt 10 min");
                }
                TIMEOUT = i;
            } catch (NumberFormatException e) {
                log.error("NumberFormatException timeout error", e);
            }
        }
    }
}
