// Stand-in for the maker's utility library (qunar.agile.Strings).
package qunar.agile;

public final class Strings {
    private Strings() {
    }

    /** The value, or def when it is null or empty. */
    public static String getString(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }
}
