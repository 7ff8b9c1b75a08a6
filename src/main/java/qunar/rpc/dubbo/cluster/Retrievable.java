/*
 * An Iterable with no added members, used as FixedSelector.select's return type.
 */
package qunar.rpc.dubbo.cluster;

public interface Retrievable<T> extends Iterable<T> {
}
