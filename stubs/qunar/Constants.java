// Stand-in for the maker's common constants (qunar.Constants).
package qunar;

import com.google.common.base.Splitter;

public final class Constants {
    public static final Splitter SPLIT_TAB = Splitter.on('\t');

    private Constants() {
    }
}
