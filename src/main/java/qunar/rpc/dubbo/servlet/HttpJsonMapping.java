/*
 * Exposes configured remote services over HTTP. It turns a request path and its query parameters
 * into a generic Dubbo call and writes the result as a JSON envelope, optionally wrapped for
 * JSONP. init must run first: it parses json-rpc-mapping.xml from the classpath into a map from
 * path to ServiceReference. GET and POST share one handler, which looks up that map, gets a cached
 * generic reference per service name and version through getService, and converts request
 * parameters in invoke. The shared ObjectMapper serialises the outcome, and destroy tears down
 * every cached reference.
 */
package qunar.rpc.dubbo.servlet;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import qunar.agile.Closer;
import qunar.agile.Strings;

/**
 * 将 HTTP 请求映射为 dubbo 泛化调用, 并以 JSON 返回结果
 *
 */
public class HttpJsonMapping extends HttpServlet {

    private static final long serialVersionUID = 2640075566939154991L;

    private static final Logger log = LoggerFactory.getLogger(HttpJsonMapping.class);

    /** JSONP 回调名只允许 JavaScript 标识符及点号连接的形式 */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Keyed by each method's path attribute; filled in init and only read afterwards.
     */
    private final ConcurrentHashMap<String, ServiceReference> mapping = new ConcurrentHashMap<String, ServiceReference>();
    /**
     * Holds generic references under the key "serviceName_version"; an entry is removed when
     * getting its service fails.
     */
    private final ConcurrentHashMap<String, ReferenceConfig<GenericService>> refs = new ConcurrentHashMap<>();

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Parsing is lenient, accepting comments, unquoted or single-quoted names and raw control
     * characters, and unknown properties are ignored. Output is indented and leaves field names
     * unquoted.
     */
    public HttpJsonMapping() {
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        mapper.configure(JsonParser.Feature.INTERN_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.CANONICALIZE_FIELD_NAMES, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
        mapper.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, false);
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    }

    @Override
    public void init() throws ServletException {
        // The file is found as a classpath resource but opened through its file path, so it has to
        // exist as a plain file on disk.
        URL url = HttpJsonMapping.class.getResource("/json-rpc-mapping.xml");

        FileInputStream confin = null;
        NodeList serviceList = null;
        try {
            confin = new FileInputStream(new File(url.getPath()));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止加载外部实体
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = dbf.newDocumentBuilder()
                    .parse(new InputSource(new InputStreamReader(confin, "UTF-8")));

            XPathFactory factory = XPathFactory.newInstance();
            serviceList = (NodeList) factory.newXPath().compile("/mapping/service")
                    .evaluate(doc, XPathConstants.NODESET);
        } catch (Throwable e) {
            // Any parse or I/O failure aborts servlet initialisation, with the config path in the
            // message.
            throw new ServletException("mapping 配置文件解析错误" + url.getPath(), e);
        } finally {
            Closer.close(confin);
        }

        // Expected layout: /mapping/service elements carry a name, and their method elements carry
        // a name and a path; method elements nested one level deeper give each parameter's type
        // and name, in order.
        for (Element service : elements(serviceList)) {
            String serviceName = service.getAttribute("name");

            for (Element me : elements(service.getElementsByTagName("method"))) {
                // Only the service's own method elements are methods; nested ones are parameters.
                if (me.getParentNode() != service) {
                    continue;
                }
                ArrayList<ServiceReference.Parameter> ps = new ArrayList<ServiceReference.Parameter>();
                for (Element pe : elements(me.getElementsByTagName("method"))) {
                    ps.add(new ServiceReference.Parameter(pe.getAttribute("type"), pe.getAttribute("name")));
                }

                ServiceReference sr = new ServiceReference(serviceName, me.getAttribute("name"), ps);
                // A path repeated in the config overwrites the earlier mapping.
                mapping.put(me.getAttribute("path"), sr);
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/javascript;charset=UTF-8");

        // Example: a request to /imapp/user/get?ver=1.0 has servlet path "/imapp" and path info
        // "/user/get", which becomes the lookup key "user/get" once the leading slash is dropped.
        String path = req.getServletPath();
        String pathInfo = req.getPathInfo();
        String version = req.getParameter("ver");

        int errorCode = 0;
        String errMessage = null;
        Object data = null;
        Exception ex = null;
        // Missing path info, or path info that is just "/" after trimming, is answered with 403.
        if (pathInfo != null && pathInfo.trim().length() > 1) {
            try {
                pathInfo = pathInfo.substring(1);

                if ("/imapp".equals(path)) {
                    ServiceReference sr = mapping.get(pathInfo);
                    if (sr == null) {
                        errorCode = 404;
                        errMessage = "资源未找到: " + pathInfo;
                    } else {
                        GenericService srv = getService(sr.getServiceName(), version);

                        // A null service means the reference could not be obtained, and it is
                        // reported as 404 just like an unknown path.
                        if (srv == null) {
                            errorCode = 404;
                            errMessage = "资源未找到: " + pathInfo;
                        } else {
                            data = invoke(srv, sr, req);
                        }
                    }
                } else {
                    errorCode = 400;
                    errMessage = "应用尚未支持: " + path;
                }
            } catch (Exception e) {
                // Any failure in lookup or invocation, including parameter parse errors raised by
                // invoke, becomes a 500 carrying the exception message.
                ex = e;
                errorCode = 500;
                errMessage = e.getMessage();
            }

        } else {
            errorCode = 403;
            errMessage = "资源未找到: " + pathInfo;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        // "ret" is true when the call succeeded.
        map.put("ret", errorCode == 0);
        map.put("errorCode", errorCode);
        map.put("errMessage", errMessage);
        map.put("ver", version);
        map.put("data", data);
        // The stack trace is added only when the request has a qunardebug parameter and an
        // exception was caught.
        if (req.getParameter("qunardebug") != null && ex != null) {
            map.put("errStack", getStackTrace(ex));
        }

        String callback = Strings.getString(req.getParameter("__callback"), null);
        // A callback that is not a dotted identifier, such as "cb-1", is dropped and plain JSON is
        // written instead; "app.cb" is kept.
        if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
            callback = null;
        }
        if (callback != null) {
            resp.getWriter().print(callback);
            resp.getWriter().print("(");
        }

        resp.getWriter().println(mapper.writeValueAsString(map));

        if (callback != null) {
            resp.getWriter().print(")");
        }

    }

    /** 将参数从HttpServletRequest中取出, 并且进行JSON类型解析 */
    private Object invoke(GenericService srv, ServiceReference sr, HttpServletRequest req) {
        // Types come straight from the mapping's parameter order. Values are looked up by each
        // parameter's name, so a missing request parameter is passed as null.
        List<ServiceReference.Parameter> params = sr.getParams();
        String[] types = new String[params.size()];
        Object[] values = new Object[types.length];

        for (int i = 0; i < types.length; ++i) {
            ServiceReference.Parameter p = params.get(i);
            types[i] = p.type;

            String value = req.getParameter(p.name);
            // 首先用最简单的方式识别 {
            if (value != null && value.trim().startsWith("{")) {
                // Only values whose trimmed text starts with "{" are parsed, into a HashMap (for
                // example {id:1}); anything else, such as "42", is passed as the raw string.
                try {
                    values[i] = mapper.readValue(value, HashMap.class);
                } catch (Exception e) {
                    throw new IllegalArgumentException("参数" + p.name + "及解析出错: " + value, e);
                }
            } else {
                values[i] = value;
            }
        }

        return srv.$invoke(sr.getMethodName(), types, values);
    }

    protected GenericService getService(String serviceName, String version) {
        // version may be null, in which case the key ends in "_null".
        String key = serviceName + "_" + version;

        // Double-checked lookup: the unlocked get serves the common case, and the recheck under
        // the lock ensures only one ReferenceConfig is created per key.
        ReferenceConfig<GenericService> ref = refs.get(key);
        if (ref == null) {
            synchronized (refs) {
                ref = refs.get(key);
                if (ref == null) {
                    ref = new ReferenceConfig<>();

                    ref.setInterface(serviceName);
                    ref.setVersion(version);
                    ref.setGeneric(true);

                    refs.put(key, ref);
                }
            }
        }

        try {
            // On failure the cached config is removed and destroyed, so the next request builds a
            // new one; the caller gets null rather than an exception.
            return ref.get();
        } catch (Exception e) {
            log.warn("服务获取错误!", e);
            refs.remove(key);
            ref.destroy();
            return null;
        }
    }

    @Override
    public void destroy() {
        // Releases every cached reference before the servlet is torn down.
        for (ReferenceConfig<GenericService> ref : refs.values()) {
            ref.destroy();
        }
        super.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET requests are handled exactly like POST.
        doPost(req, resp);
    }

    public static String getStackTrace(final Throwable aThrowable) {
        // Renders the full printed trace into a string for the errStack field.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    private static List<Element> elements(NodeList nl) {
        ArrayList<Element> list = new ArrayList<Element>();
        // A null list yields an empty list. Each node is cast to Element, which holds for the
        // XPath element selection and for getElementsByTagName results.
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

}
