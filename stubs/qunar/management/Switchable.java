// Stand-in for the maker's ops console API (qunar.management.Switchable): takes the server online or offline.
package qunar.management;

public interface Switchable {

    boolean online();

    boolean offline();
}
