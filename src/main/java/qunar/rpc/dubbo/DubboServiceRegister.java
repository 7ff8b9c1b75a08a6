/*
 * Hooks into Dubbo's provider export events so that the first export over a non-injvm protocol
 * registers an online/offline switch, a health check and an info report with the server manager.
 * Switching offline writes a disabled override URL into each registry that already lists an
 * exported service, and switching online removes that URL again. Each switch also posts a notice
 * to an HTTP API chosen by the registry's room symbol. The desired state lives in the Register
 * singleton and each provider's last result in shared static maps, while a background task
 * re-applies the desired state every 60 seconds.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.ExporterListener;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import qunar.concurrent.NamedThreadFactory;
import qunar.hc.QunarClient;
import qunar.management.HealthChecker;
import qunar.management.InfoReporter;
import qunar.management.ServerManager;
import qunar.management.Switchable;

/**
 * 在Exporter注册成功的时候暴露一些运维命令给运维台(例如 online,offline).
 */
@SuppressWarnings("unchecked")
@Activate(group = {"provider"})
public class DubboServiceRegister implements ExporterListener {

    private static final Logger logger = LoggerFactory.getLogger(DubboServiceRegister.class);

    // Key under which the switcher and health checker are registered with the server manager.
    private static final String NAME = "dubbo";

    // Dubbo's "server" status checker extension; the health checker reports healthy only when its
    // level is OK.
    private final StatusChecker serverStatusChecker =
            ExtensionLoader.getExtensionLoader(StatusChecker.class).getExtension("server");

    // Guards the one-time registration in exported(): only the caller that flips it from false to
    // true registers the hooks, so later exports add nothing.
    private final AtomicBoolean registered = new AtomicBoolean(Boolean.FALSE);

    // Parameter name that tags each override URL with the registry's group; it is also stripped
    // from provider URLs so it never enters the Provider key.
    private static final String Q_REGISTRY_KEY = "registryKey";
    // These registry addresses serve only to derive the room symbols that key the notify API
    // mapping; a registry whose address gives any other symbol gets no notice.
    private static final String CN1_ROOM = "l-zk1.plat.cn1.travel.example:2181";
    private static final String CN6_ROOM = "l-zk1.plat.cn6.travel.example:2181";
    private static final String CN8_ROOM = "l-zk1.plat.cn8.travel.example:2181";
    private static final String PAY_ROOM = "l-zk1.pay.cn1.travel.example:2181";
    private static final String BETA_ROOM = "l-zk1.beta.cn6.travel.example:2181";
    private static final String DEV_ROOM = "l-zk1.plat.dev.cn6:2181";
    // Prefix and domain suffix removed by getRoomSymbol.
    private static final String ROOM_PREFIX = "l-zk";
    private static final String ROOM_SUFFIX = ".travel.example";

    public DubboServiceRegister() {
    }

    // True for exporters of the in-JVM protocol, which exported() ignores.
    private boolean inInjvm(Exporter<?> exporter) {
        return "injvm".equals(exporter.getInvoker().getUrl().getProtocol());
    }

    // Uses the registry URL's address, which is host:port, so the port stays part of the symbol.
    private static String getRoomSymbol(URL registry) {
        return getRoomSymbol(registry.getAddress());
    }

    private static String getRoomSymbol(String address) {
        // The suffix is removed first, so the prefix check runs on the shortened host.
        address = address.replace(ROOM_SUFFIX, "");
        // 去掉域名后缀和 "l-zkN." 前缀, 剩下的部分作为机房标识
        if (address.startsWith(ROOM_PREFIX) && address.length() > (ROOM_PREFIX.length() + 2)) {
            // Skips the prefix plus exactly two more characters, a single digit and the dot, so a
            // host written as the prefix, one digit, a dot and a rest keeps only that rest and the
            // port; addresses without the prefix, or with nothing after those characters, come
            // back with only the suffix removed.
            address = address.substring(ROOM_PREFIX.length() + 2);
        }
        return address;
    }

    // injvm 导出的服务不做此注册
    @Override
    public void exported(Exporter<?> exporter) throws RpcException {
        // Injvm exports return before touching the one-time flag, so a later remote export still
        // performs the registration.
        if (inInjvm(exporter)) {
            return;
        }
        // compareAndSet makes the registration happen once even when several exporters fire
        // concurrently; the hooks act on all exporters present at call time, not on the one passed
        // here.
        if (registered.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            ServerManager instance = ServerManager.getInstance();
            instance.addSwitcher(NAME, new Switchable() {
                @Override
                public boolean offline() {
                    // Both switch methods delegate to the Register singleton and report success
                    // whatever the per-provider outcome; the first such call also creates Register
                    // and starts its recovery schedule.
                    Register.INSTANCE.offline();
                    return true;
                }

                @Override
                public boolean online() {
                    Register.INSTANCE.online();
                    return true;
                }
            });
            instance.addHealthChecker(NAME, new HealthChecker() {
                @Override
                public boolean check() {
                    return Status.Level.OK == serverStatusChecker.check().getLevel();
                }
            });
            instance.addInfoReporter("Dubbo Provider", new InfoReporter() {
                @Override
                public String getName() {
                    return "Dubbo Provider";
                }

                @Override
                public Map<String, String> report() {
                    Map<String, String> result = new HashMap<String, String>();
                    // The report holds one "Registry" entry plus one entry per Dubbo exporter.
                    appendRegistry(result);
                    appendServices(result);
                    return result;
                }

                //获取服务提供者的信息
                private void appendServices(Map<String, String> result) {
                    DubboProtocol protocol = DubboProtocol.getDubboProtocol();
                    Collection<Exporter<?>> exporters = protocol.getExporters();
                    for (Exporter<?> exporter : exporters) {
                        // Entries are keyed by interface canonical name, so two exporters of the
                        // same interface leave only the last one's full URL.
                        result.put(exporter.getInvoker().getInterface().getCanonicalName(), exporter.getInvoker().getUrl().toFullString());
                    }
                }

                private void appendRegistry(Map<String, String> result) {
                    //获取注册服务中心地址
                    StringBuilder sb = new StringBuilder();
                    Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
                    for (Registry registry : registries) {
                        // The full URLs of all registries are joined into one value, each followed
                        // by a newline.
                        sb.append(registry.getUrl().toFullString());
                        sb.append("\n");
                    }
                    result.put("Registry", sb.toString());
                }
            });
        }
    }

    @Override
    public void unexported(Exporter<?> exporter) {
    }

    // Switch direction; its text becomes the first value placed into the notify API template.
    private enum Type {
        ONLINE("online"),
        OFFLINE("offline");

        private String text;

        Type(String text) {
            this.text = text;
        }

        String text() {
            return text;
        }
    }

    // One exported service URL as seen by one registry; equality uses the provider URL and the
    // registry's URL, so instances rebuilt on every scan still hit the same entries in the static
    // maps.
    private static class Provider {
        /**
         * Cache of computed override URLs per provider, filled on first use and never cleared.
         */
        private static final Map<Provider, URL> DISABLE_URLS = Maps.newConcurrentMap();
        /**
         * Last applied state per provider: TRUE after a successful online, FALSE after a
         * successful offline, absent before either; it lets repeated calls from the recovery task
         * return early.
         */
        private static final Map<Provider, Boolean> PROVIDER_STATUS = Maps.newConcurrentMap();

        final URL providerUrl;
        final Registry registry;
        final String registryName;

        private Provider(URL providerUrl, Registry registry) {
            // Dubbo re-exports with the override's parameters merged in; without them the key
            // stays the same whether the provider is offline or online.
            this.providerUrl = providerUrl.removeParameters("disabled", Q_REGISTRY_KEY);
            this.registry = registry;
            // Whatever the registry URL's group parameter holds; it is copied into the override as
            // registryKey.
            this.registryName = registry.getUrl().getParameter("group");
        }

        /**
         * Returns true only when it actually removed the override; an already-online state, a
         * missing node or any other failure gives false.
         */
        boolean online() {
            // if provider have been online, then return directly
            Boolean status = PROVIDER_STATUS.get(this);
            if (status != null && status) {
                return false;
            }

            URL disableUrl = null;
            try {
                disableUrl = getDisableUrl(this);
                // Unregistering the override URL lifts the disabled flag; the state is recorded
                // only after this succeeds, so a failure leaves the map entry as it was and the
                // recovery task tries again.
                registry.unregister(disableUrl);
                PROVIDER_STATUS.put(this, Boolean.TRUE);
                logger.info("delete url [" + disableUrl + "] with registry [" + registry.getUrl() + "]");
                return true;
            } catch (ZkNoNodeException e) {
                return false;
            } catch (Exception e) {
                logger.warn("delete url error, registry is [" + registry.getUrl() + "], url is [" + disableUrl + "]");
            }
            return false;
        }

        /**
         * Mirror of online(): registering the override URL marks the service disabled for
         * consumers, and an existing node or any other failure gives false without recording
         * state.
         */
        boolean offline() {
            // if provider have been offline, then return directly
            Boolean status = PROVIDER_STATUS.get(this);
            if (status != null && !status) {
                return false;
            }

            URL disableUrl = null;
            try {
                disableUrl = getDisableUrl(this);
                registry.register(disableUrl);
                PROVIDER_STATUS.put(this, Boolean.FALSE);
                logger.info("add url [" + disableUrl + "] with registry [" + registry.getUrl() + "]");
                return true;
            } catch (ZkNodeExistsException e) {
                return false;
            } catch (Exception e) {
                logger.warn("add url error, registry is [" + registry.getUrl() + "], url is [" + disableUrl + "]");
            }
            return false;
        }

        /**
         * Per-provider cache lookup in front of the two-argument builder; because the provider key
         * is stable, the same override URL is unregistered that was registered.
         */
        private static URL getDisableUrl(Provider provider) {
            URL disableUrl = DISABLE_URLS.get(provider);
            if (disableUrl != null) {
                return disableUrl;
            }

            disableUrl = getDisableUrl(provider.registryName, provider.providerUrl);
            DISABLE_URLS.put(provider, disableUrl);
            return disableUrl;
        }

        /**
         * Builds an override URL at the provider's ip and port with the service interface as path;
         * for example, a provider with group g and no version yields group=g, disabled=true,
         * dynamic=false, category=configurators and registryKey set to the registry's group, while
         * an empty group or version is left out.
         */
        private static URL getDisableUrl(String registryName, URL provider) {
            Map<String, String> params = Maps.newHashMap();
            if (!Strings.isNullOrEmpty(provider.getParameter("group"))) {
                params.put("group", provider.getParameter("group"));
            }
            if (!Strings.isNullOrEmpty(provider.getParameter("version"))) {
                params.put("version", provider.getParameter("version"));
            }

            params.put("disabled", "true");
            // In Dubbo's ZooKeeper registry, dynamic=false stores the entry persistently instead
            // of tying it to this client's session.
            params.put("dynamic", "false");
            params.put("category", "configurators");
            params.put(Q_REGISTRY_KEY, registryName);

            return new URL("override", provider.getIp(), provider.getPort(), provider.getServiceInterface(), params);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Provider)) return false;

            Provider provider = (Provider) o;

            if (providerUrl != null ? !providerUrl.equals(provider.providerUrl) : provider.providerUrl != null)
                return false;
            // Registries compare by URL only and registryName is not part of equality; hashCode
            // uses the same two fields to stay consistent with it.
            if (registry != null ? !registry.getUrl().equals(provider.registry.getUrl()) : provider.registry != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = providerUrl != null ? providerUrl.hashCode() : 0;
            result = 31 * result + (registry != null ? registry.getUrl().hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // The label differs from the class name, and log lines show this text.
            return "UrlWithRegistry{" +
                    "url=" + providerUrl +
                    ", registry=" + registry +
                    '}';
        }
    }

    // Holds the desired online state and applies it to every current provider; it is created on
    // first access to INSTANCE.
    private static class Register {
        static Register INSTANCE = new Register();

        private final ScheduledExecutorService recoverExecutor;
        /**
         * Seconds used both as the initial delay and as the gap between recovery runs.
         */
        private final int RECOVER_TIME = 60;
        /**
         * Starts false, so until online() is called each recovery run pushes every registered
         * provider offline.
         */
        private volatile boolean isOnline = false;

        private Register() {
            // A single named thread runs the recovery task.
            this.recoverExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("dubbo-provider-zk-recover-schedule", true));
            this.recoverExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throwables are caught because ScheduledExecutorService does not run a
                        // periodic task again after it throws.
                        recover();
                    } catch (Throwable t) {
                        logger.error("recover error", t);
                    }
                }
            }, RECOVER_TIME, RECOVER_TIME, TimeUnit.SECONDS);
        }

        /**
         * 使provider的上下线状态，与预定义的状态(isOnline)一致.
         */
        private void recover() {
            // Providers are recomputed on each run, so services exported after a switch are also
            // brought into the desired state, and Provider's early return makes repeats cheap.
            for (Provider provider : getAllProviders()) {
                if (isOnline) {
                    provider.online();
                } else {
                    provider.offline();
                }
            }
        }

        /**
         * 标记已经上线, 并取消掉OverrideService
         */
        void online() {
            // The flag is set before the loop, so a recovery run overlapping it already works
            // toward the new state.
            isOnline = true;
            for (Provider provider : getAllProviders()) {
                provider.online();
                // A notice is queued for every provider even when provider.online() returned
                // false, for example because it was already online.
                CactusNotifier.INSTANCE.notifyCactus(provider, Type.ONLINE);
            }
        }

        /**
         * 标记已经下线, 并OverrideService
         */
        void offline() {
            this.isOnline = false;
            for (Provider provider : getAllProviders()) {
                provider.offline();
                // As in online(), the notice is queued whatever offline() returned.
                CactusNotifier.INSTANCE.notifyCactus(provider, Type.OFFLINE);
            }
        }

        //根据zk 和 exportedUrls 生成上下线的URl
        private static List<Provider> getAllProviders() {
            // Pairs every registry with every Dubbo-exported URL and keeps only the pairs where
            // the registry's lookup finds the service, so N registries and M exports cost N times
            // M lookups.
            Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
            List<URL> exportedUrls = exportedUrls();
            List<Provider> urlWithRegistries = Lists.newArrayList();
            for (Registry registry : registries) {
                for (URL exportedUrl : exportedUrls) {
                    if (isRegisted(registry, exportedUrl)) {
                        urlWithRegistries.add(new Provider(exportedUrl, registry));
                    }
                }
            }
            return urlWithRegistries;
        }

        private static List<URL> exportedUrls() {
            List<URL> result = new ArrayList<URL>();
            // Only exporters of the Dubbo protocol are covered; services on other protocols are
            // not switched.
            Collection<Exporter<?>> exporters = DubboProtocol.getDubboProtocol().getExporters();
            for (Exporter<?> exporter : exporters) {
                result.add(exporter.getInvoker().getUrl());
            }
            return result;
        }

        private static boolean isRegisted(Registry registry, URL exportedUrl) {
            // A non-empty lookup result is taken to mean the service is registered in that
            // registry.
            return !registry.lookup(exportedUrl).isEmpty();
        }
    }

    //通知给中间层的接口
    private static class CactusNotifier {
        /**
         * Eager singleton whose executor and HTTP client live for the rest of the process.
         */
        static final CactusNotifier INSTANCE = new CactusNotifier();

        /**
         * A single thread, so notices are sent one at a time in the order they were queued.
         */
        private final ExecutorService cactusExecutor = Executors.newSingleThreadExecutor();
        private final HttpClient client = QunarClient.createDefaultClient();

        private static final String CACTUS_PROD_API_PREFIX = "http://cactus.corp.travel.example/cactusapi/";
        private static final String CACTUS_BETA_API_PREFIX = "http://l-cactus.tc.beta.cn6.travel.example:8080/cactusapi/";
        private static final String CACTUS_DEV_API_PREFIX = "http://l-cactus.tc.dev.cn6.travel.example:8080/cactusapi/";
        /**
         * Three placeholders, filled in order with the switch text, the encoded registry URL and
         * the encoded provider URL.
         */
        private static final String CACTUS_API_SUFFIX_PATTERN = "%s?registry=%s&provider=%s";
        /**
         * Maps room symbols to templates; both the keys and the lookups go through getRoomSymbol,
         * so a registry matches only if its host and port reduce to one of these keys.
         */
        private static final Map<String, String> CACTUS_API_URL_MAPPING = initCactusApiUrlMapping();

        private static Map<String, String> initCactusApiUrlMapping() {
            Map<String, String> cactusApiUrlMapping = Maps.newHashMapWithExpectedSize(6);
            cactusApiUrlMapping.put(getRoomSymbol(CN1_ROOM), CACTUS_PROD_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            cactusApiUrlMapping.put(getRoomSymbol(CN6_ROOM), CACTUS_PROD_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            cactusApiUrlMapping.put(getRoomSymbol(CN8_ROOM), CACTUS_PROD_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            cactusApiUrlMapping.put(getRoomSymbol(PAY_ROOM), CACTUS_PROD_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            cactusApiUrlMapping.put(getRoomSymbol(BETA_ROOM), CACTUS_BETA_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            cactusApiUrlMapping.put(getRoomSymbol(DEV_ROOM), CACTUS_DEV_API_PREFIX + CACTUS_API_SUFFIX_PATTERN);
            // Built once at class initialization and unmodifiable afterwards.
            return Collections.unmodifiableMap(cactusApiUrlMapping);
        }

        void notifyCactus(final Provider provider, final Type type) {
            try {
                // Notices run off the caller's thread, so online() and offline() do not wait on
                // HTTP.
                cactusExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doNotifyCactus(provider, type);
                        } catch (Throwable e) {
                            logger.warn("notify cactus " + type + " for provider [" + provider.providerUrl + "] with registry [" + provider.registry.getUrl() + "] failed", e);
                        }
                    }
                });
            } catch (Throwable e) {
                // Covers failures to submit, such as a rejected task; the notice is then dropped.
                logger.error("submit notify cactus " + type + " task start, provider [" + provider.providerUrl + "], registry [" + provider.registry.getUrl() + "]", e);
            }
        }

        private void doNotifyCactus(Provider provider, Type type) throws IOException {
            logger.info("cactus " + type + " call with provider [" + provider + "] with registry [" +
                    provider.registry.getUrl() + "]");

            // An absent result means the registry's room has no API, and the notice is skipped
            // without error.
            Optional<String> callUrl = getCactusCallUrl(provider, type);
            if (!callUrl.isPresent()) {
                logger.info("no mapping to cactus api with registry (" + provider.registry.getUrl() + ")");
                return;
            }

            String realCallUrl = callUrl.get();

            logger.info("cactus " + type + " call with url (" + realCallUrl + ")");
            HttpPost post = new HttpPost(realCallUrl);
            // POST without a body; all data travels in the query string.
            HttpResponse response = client.execute(post);
            // The body is read to its end so the pooled connection is released.
            EntityUtils.consume(response.getEntity());
            StatusLine status = response.getStatusLine();
            // The status code is only logged; a non-success code raises no error.
            logger.info("finish cactus " + type + " call with url (" + realCallUrl + ") with code " + status.getStatusCode());
        }

        private static Optional<String> getCactusCallUrl(Provider provider, Type type) {
            // The lookup uses the registry URL's address, the same form the mapping keys were
            // built from.
            String cactusApiTemplate = CACTUS_API_URL_MAPPING.get(getRoomSymbol(provider.registry.getUrl()));
            if (cactusApiTemplate == null) {
                return Optional.absent();
            }

            // For offline, the first slot gets "offline" and the other two get the URL-encoded
            // full registry and provider URLs, so their own ? and & characters do not split the
            // query.
            String cactusCallUrl = String.format(cactusApiTemplate,
                    type.text(),
                    URL.encode(provider.registry.getUrl().toFullString()),
                    URL.encode(provider.providerUrl.toFullString()));

            return Optional.of(cactusCallUrl);
        }
    }

}
