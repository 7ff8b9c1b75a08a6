// Stand-in for the maker's app server (qunar.QunarServer): starts the services named in the services
// file (system property qunar.services, a file or a classpath resource) and stops them in reverse.
package qunar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class QunarServer {
    private static final Logger log = LoggerFactory.getLogger(QunarServer.class);
    private static final Map<String, Service> services = new LinkedHashMap<String, Service>();

    private QunarServer() {
    }

    public static synchronized void SERVER_START() {
        String name = System.getProperty("qunar.services", "services.xml");
        try {
            File file = new File(name);
            InputStream in = file.exists() ? new FileInputStream(file)
                    : QunarServer.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                throw new IllegalStateException("services file not found: " + name);
            }
            NodeList list;
            try {
                list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("service");
            } finally {
                in.close();
            }
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                String serviceName = element.getAttribute("name");
                Service service = (Service) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
                service.init(serviceName, element);
                services.put(serviceName, service);
                log.info("service {} started", serviceName);
            }
        } catch (Exception e) {
            throw new IllegalStateException("server start failed: " + name, e);
        }
    }

    public static synchronized void SERVER_STOP() {
        List<String> names = new ArrayList<String>(services.keySet());
        for (int i = names.size() - 1; i >= 0; i--) {
            try {
                services.remove(names.get(i)).destroy();
                log.info("service {} stopped", names.get(i));
            } catch (RuntimeException e) {
                log.error("service " + names.get(i) + " failed to stop", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(String name) {
        return (T) services.get(name);
    }

    public static String getQunarStore() {
        File store = new File(System.getProperty("qunar.store", System.getProperty("java.io.tmpdir") + "/qunar-store"));
        store.mkdirs();
        return store.getPath();
    }
}
