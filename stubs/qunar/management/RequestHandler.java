// Stand-in for the maker's ops console API: answers an ops request whose path and query matched
// the regex it was added with.
package qunar.management;

import java.util.regex.Matcher;

public interface RequestHandler {

    String handle(Matcher request) throws Exception;
}
