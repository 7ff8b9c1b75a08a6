// Stand-in for the maker's utility library (qunar.agile.Numbers).
package qunar.agile;

public final class Numbers {
    private Numbers() {
    }

    /** The number, or def when the text is null or not a number. */
    public static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
