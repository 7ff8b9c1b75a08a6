// Stand-in for the maker's utility library (qunar.agile.Closer).
package qunar.agile;

import java.io.Closeable;
import java.io.IOException;

public final class Closer {
    private Closer() {
    }

    /** Closes each one quietly; nulls are skipped. */
    public static void close(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                    // closing quietly
                }
            }
        }
    }
}
