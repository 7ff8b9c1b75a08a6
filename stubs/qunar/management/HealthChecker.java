// Stand-in for the maker's ops console API (qunar.management.HealthChecker).
package qunar.management;

public interface HealthChecker {

    boolean check();
}
