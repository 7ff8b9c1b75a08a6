/*
 * Binds to a shared Spring bean factory at startup and exposes it for bean lookup. On shutdown it
 * destroys all Dubbo protocols and then releases the factory reference, so init must run before
 * getBean or destroy.
 */
package qunar.rpc.dubbo;

import com.alibaba.dubbo.config.ProtocolConfig;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.w3c.dom.Element;

import qunar.Service;

public class SpringContextAdaptor implements Service {

    BeanFactoryReference refer;
    BeanFactory context;

    @Override
    public void init(String name, Element config) throws ServiceInitException {
        // The system property spring.root gives the resource path for the locator's bean reference
        // definitions.
        String path = System.getProperty("spring.root");
        BeanFactoryLocator beanFactoryLocator = ContextSingletonBeanFactoryLocator.getInstance(path);
        // The reference is kept so that destroy() can release it.
        refer = beanFactoryLocator.useBeanFactory("SharedBeanFactory");
        context = refer.getFactory();
    }

    public BeanFactory getConext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(String name) {
        // Unchecked cast: a mismatch between T and the bean's type surfaces as a
        // ClassCastException where the result is used.
        return (T) context.getBean(name);
    }

    @Override
    public void destroy() {
        // Protocols are destroyed before the factory reference is released.
        ProtocolConfig.destroyAll();
        refer.release();
    }
}
