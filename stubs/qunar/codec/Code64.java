// Stand-in for the maker's codec library (qunar.codec.Code64): the letters of its URL-safe alphabet.
package qunar.codec;

public final class Code64 {
    private Code64() {
    }

    public static boolean verify(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
    }
}
