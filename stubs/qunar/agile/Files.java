// Stand-in for the maker's utility library (qunar.agile.Files).
package qunar.agile;

import java.io.File;

public final class Files {
    private Files() {
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
