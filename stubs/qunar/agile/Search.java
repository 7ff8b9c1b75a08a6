// Stand-in for the maker's utility library (qunar.agile.Search).
package qunar.agile;

import com.google.common.base.Splitter;

import java.util.List;

public final class Search {
    private Search() {
    }

    public static List<String> split(String text, char separator) {
        return Splitter.on(separator).splitToList(text);
    }
}
