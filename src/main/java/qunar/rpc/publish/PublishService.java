/*
 * Creates StreamPublisher objects; the once flag is passed through to the implementation.
 */
package qunar.rpc.publish;

public interface PublishService {

    StreamPublisher createPublisher(boolean once);

}
