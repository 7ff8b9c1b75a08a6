/*
 * Restricts calls to Dubbo services per interface method, based on a caller token. The consumer
 * filter attaches this app's server token to every outgoing call. The provider filter decodes that
 * token and checks the caller's app against rules loaded from a tab-separated file. The provider
 * also registers itself with the server manager for the dubboaccess config path. load swaps in a
 * fresh map, and invoke reads that map on every call.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import qunar.AppServer;
import qunar.Constants;
import qunar.agile.Closer;
import qunar.management.ServerManager;
import qunar.servlet.AccessControlHandler;

public class DubboAccessControlFilter {

    /**
     * 在dubbo interface/method级别加权限控制, 用于只允许内部业务模块可以调用, 不想直接暴露出去的RPC接口
     */
    @Activate(group = "provider")
    public static class Provider extends AccessControlHandler implements Filter {
        /**
         * Keyed by "interface#method". It starts empty, so every call passes until load runs, and
         * it is replaced as a whole rather than mutated.
         */
        private Map<String, Set<String>> rules = Collections.emptyMap();

        public Provider() {
            super(ServerManager.getInstance(), "/config/dubboaccess");
            manager.addRequestHandler("^/_/config/dubboaccess([^?]*)(.*)", this);
        }

        @Override
        protected void load(File file) {
            Map<String, Set<String>> rule = new HashMap<String, Set<String>>();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                // Each line holds a class, a method and an app-code list separated by tabs. For
                // example, FooService, query and a list becomes the key "FooService#query". A
                // repeated key keeps the list from the last such line.
                while ((line = reader.readLine()) != null) {
                    Iterator<String> li = Constants.SPLIT_TAB.split(line).iterator();
                    String _class = next(li);
                    String _method = next(li);
                    String _appCodeList = next(li);

                    rule.put(_class + '#' + _method, split(_appCodeList));
                }
            } catch (IOException e) {
                // A read failure aborts before the field assignment, so the previous rules stay in
                // force.
                throw new RuntimeException(e);
            } finally {
                Closer.close(reader);
            }
            logger.info("access rule: {}", rule);
            this.rules = rule;
        }

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            // Calls from loopback or from this server's own IP skip all checks.
            String realIp = RpcContext.getContext().getRemoteHost();
            if ("127.0.0.1".equals(realIp) || server.getIp().equals(realIp)) {
                return invoker.invoke(invocation);
            }

            String clazz = invoker.getInterface().getName();
            String method = invocation.getMethodName();
            Set<String> guestCodes = rules.get(clazz + '#' + method);
            // Methods without a rule are open to every caller.
            if (guestCodes == null) {
                return invoker.invoke(invocation);
            }

            String token = invocation.getAttachment("Q-Server-Token");
            // This local shadows the inherited server field used above. It describes the caller,
            // decoded from the token that the Consumer filter attached.
            AppServer server = manager.decodeAppServer(token);
            String guestCode = server.getApp();
            String guestIp = server.getIp();

            logger.debug("guest app={} ip={}", guestCode, guestIp);

            // A caller from the same app is always allowed, even when the rule lists other codes.
            if (app.getName().equals(server.getApp())) {
                return invoker.invoke(invocation);
            }

            // An empty code list allows any caller. An unlisted app gets a forbidden result
            // returned rather than an exception thrown.
            if (!guestCodes.isEmpty() && !guestCodes.contains(guestCode)) {
                return new RpcResult(new RuntimeException(errorForbidden()));
            }

            return invoker.invoke(invocation);
        }
    }


    @Activate(group = "consumer")
    public static class Consumer implements Filter {
        /**
         * Read once when the filter is created, so every outgoing call carries the same token.
         */
        private String token = ServerManager.getInstance().getAppConfig().getServer().getToken();

        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            invocation.getAttachments().put("Q-Server-Token", token);
            return invoker.invoke(invocation);
        }
    }
}
