// Stand-in for the maker's blocking library (qunar.blocking.filter.BlockingHandlerContainer).
package qunar.blocking.filter;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlockingHandlerContainer<H> implements Iterable<H> {
    private final CopyOnWriteArrayList<H> handlers = new CopyOnWriteArrayList<H>();

    public void add(H handler) {
        handlers.add(handler);
    }

    public int size() {
        return handlers.size();
    }

    @Override
    public Iterator<H> iterator() {
        return handlers.iterator();
    }
}
