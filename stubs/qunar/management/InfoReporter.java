// Stand-in for the maker's ops console API (qunar.management.InfoReporter).
package qunar.management;

import java.util.Map;

public interface InfoReporter {

    String getName();

    Map<String, String> report();
}
