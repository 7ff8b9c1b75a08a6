// Stand-in for the maker's app server API (qunar.Service): a service that QunarServer creates and starts.
package qunar;

import org.w3c.dom.Element;

public interface Service {

    void init(String name, Element config) throws ServiceInitException;

    void destroy();

    class ServiceInitException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
