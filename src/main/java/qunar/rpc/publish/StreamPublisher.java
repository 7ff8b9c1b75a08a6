/*
 * Write the data into openStream first, then call publish to get the StreamHook describing it.
 */
package qunar.rpc.publish;

import java.io.OutputStream;

public interface StreamPublisher {

    StreamHook publish();

    OutputStream openStream();
}
