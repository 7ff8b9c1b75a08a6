// Stand-in for the maker's utility library (qunar.util.RankNode): a value ordered by its rank.
package qunar.util;

public class RankNode<T> implements Comparable<RankNode<T>> {
    private final int rank;
    private final T value;

    public RankNode(int rank, T value) {
        this.rank = rank;
        this.value = value;
    }

    public int getRank() {
        return rank;
    }

    public T getValue() {
        return value;
    }

    @Override
    public int compareTo(RankNode<T> other) {
        return Integer.compare(rank, other.rank);
    }
}
