/*
 * Reports the size and activity of each Dubbo thread pool found in Dubbo's default DataStore under
 * the executor-service component key, as plain-text key=value lines grouped by port. POST is
 * routed to GET, so both methods return the same report, and each request reads the pools afresh
 * without keeping any state.
 */
package qunar.rpc.servlet;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThreadPoolServlet extends HttpServlet {

    /**
     * The port key fills the %s, so a key of 20880 gives lines such as
     * qunar.rpc.threadpool.port20880.activeCount=3.
     */
    private static final String RESOURCE_NAME = "qunar.rpc.threadpool.port%s.";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
        // Keys are ports as strings; each value is cast to ExecutorService below.
        Map<String, Object> executors = dataStore.get(Constants.EXECUTOR_SERVICE_COMPONENT_KEY);
        PrintWriter writer = resp.getWriter();
        for (Map.Entry<String, Object> portAndPool : executors.entrySet()) {
            String port = portAndPool.getKey();
            ExecutorService executor = (ExecutorService) portAndPool.getValue();

            // Null entries and executors that are not ThreadPoolExecutor produce no lines.
            if (executor != null) {
                if (executor instanceof ThreadPoolExecutor) {
                    String resourceNamePrefix = String.format(RESOURCE_NAME, port);
                    ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;
                    // The four values are read at different moments, so under load they may not
                    // agree with each other.
                    int activeCount = tp.getActiveCount();
                    StringBuilder activeCountBuilder = new StringBuilder(resourceNamePrefix).append("activeCount=").append(activeCount);
                    writer.println(activeCountBuilder.toString());
                    int corePoolSize = tp.getCorePoolSize();
                    StringBuilder corePoolSizeBuilder = new StringBuilder(resourceNamePrefix).append("corePoolSize=").append(corePoolSize);
                    writer.println(corePoolSizeBuilder.toString());

                    int maximumPoolSize = tp.getMaximumPoolSize();
                    StringBuilder maximumPoolSizeBuilder = new StringBuilder(resourceNamePrefix).append("maximumPoolSize=").append(maximumPoolSize);
                    writer.println(maximumPoolSizeBuilder.toString());

                    int poolSize = tp.getPoolSize();
                    StringBuilder poolSizeBuilder = new StringBuilder(resourceNamePrefix).append("poolSize=").append(poolSize);
                    writer.println(poolSizeBuilder.toString());
                }
            }
        }
        // With an empty map nothing is printed and the body is empty.
        writer.flush();
    }
}
