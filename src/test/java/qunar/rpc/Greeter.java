package qunar.rpc;

/** The service the tests export and call. */
public interface Greeter {

    String hello(String name);

    /** Throws IllegalStateException with the given message. */
    String fail(String why);

    /** The attachment of the call under this key. */
    String attachment(String key);

    /** The trace id current in the provider while it serves the call. */
    String traceId();
}
