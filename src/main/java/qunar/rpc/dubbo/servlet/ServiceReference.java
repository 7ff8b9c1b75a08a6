/*
 * Immutable description of one remote method: the service interface name, the method name, and its
 * ordered parameter types and names. HttpJsonMapping builds one per configured path and reads all
 * three parts when it makes the generic call. Equality and hashing cover all three parts, so two
 * references are equal only when their parameters match in the same order.
 */
package qunar.rpc.dubbo.servlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ServiceReference implements Serializable {

    private static final long serialVersionUID = 4038465893088175773L;

    private final String serviceName;
    private final String methodName;

    private final List<Parameter> params;

    /**
     * Null names are rejected with IllegalStateException. params is copied into an unmodifiable
     * list, so later changes to the caller's collection do not show through, and a null collection
     * fails during the copy.
     */
    public ServiceReference(String serviceName, String methodName, Collection<Parameter> params) {
        if (serviceName == null || methodName == null) {
            throw new IllegalStateException("serviceName or methodName mast be not null");
        }

        this.serviceName = serviceName;
        this.methodName = methodName;
        this.params = Collections.unmodifiableList(new ArrayList<Parameter>(params));
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Parameter> getParams() {
        return params;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServiceReference) {
            ServiceReference other = (ServiceReference) obj;
            return other.serviceName.equals(serviceName) &&
                    other.methodName.equals(methodName) &&
                    other.params.equals(params);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the parameter list hash with the two names by multiplying by 31; this stays
        // consistent with equals because both use the same three fields.
        int hash = params.hashCode();
        hash = 31 * hash + serviceName.hashCode();
        hash = 31 * hash + methodName.hashCode();
        return hash;
    }

    /**
     * One parameter: its declared type, passed to the generic call as the type name, and the
     * request parameter name its value is read from.
     */
    public static class Parameter implements Serializable {
        public static final long serialVersionUID = -6079512552492817992L;

        public final String type;
        public final String name;

        /**
         * Both fields must be non-null, which lets equals and hashCode dereference them without
         * checks.
         */
        public Parameter(String type, String name) {
            if (type == null || name == null) {
                throw new IllegalStateException("type or name mast be not null");
            }

            this.type = type;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof Parameter) {
                Parameter other = (Parameter) obj;
                return other.type.equals(type) && other.name.equals(name);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + name.hashCode();
        }
    }

    public static void main(String[] args) {
    }
}
