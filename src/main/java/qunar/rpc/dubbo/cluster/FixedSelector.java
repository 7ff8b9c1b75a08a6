/*
 * Places a fixed number of invokers into a slot array once, then gives each request code its own
 * probe sequence over those slots. The constructor fills the slots in one of two ways: from an
 * explicit semicolon-separated host:port list, or by hashing each invoker's address and resolving
 * collisions. select splits a code into its low byte and the bits above it, and returns an
 * iterator that walks the shared slot array. The array is written only during construction and is
 * read by every iterator.
 */
package qunar.rpc.dubbo.cluster;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.agile.Search;
import qunar.util.RankNode;

/**
 * 按照固定的顺序进行选择
 *
 */
public class FixedSelector<T> {

    private static final Logger log = LoggerFactory.getLogger(FixedSelector.class);

    private final int initCode;
    private final int retries;

    /**
     * Its length equals forks; slots that stay empty remain null and are skipped when iterating.
     */
    private Invoker<T>[] orderedInvokers;

    /**
     * forks fixes the slot count; a null ordered list selects address hashing, otherwise each
     * slot's position comes from the list.
     */
    FixedSelector(List<Invoker<T>> invokers, int initCode, int retries, int forks, String ordered) {
        this.initCode = initCode;
        this.retries = retries;

        this.orderedInvokers = new Invoker[forks];

        if (ordered == null) {
            sortInvokers(invokers);
        } else {
            sortInvokers(invokers, ordered);
        }
    }

    /**
     * 如果没有指定 ordered 的时候, 使用哈希值进行排序
     */
    private void sortInvokers(List<Invoker<T>> invokers) {
        List<RankNode<Invoker<T>>> nodes = new ArrayList<RankNode<Invoker<T>>>();
        for (Invoker<T> inv : invokers) {
            // The address hash, multiplied by 997 and made non-negative, becomes the rank that
            // rehash uses to pick a slot.
            int hash = Math.abs(inv.getUrl().getAddress().hashCode() * 997);
            RankNode<Invoker<T>> node = new RankNode<Invoker<T>>(hash, inv);
            nodes.add(node);
        }

        rehash(nodes, orderedInvokers);
    }

    public Retrievable<Invoker<T>> select(final int code) {
        // Example: code 517 gives group 5 (the low byte) and hash 2 (the bits above); with four
        // slots the first probe lands on slot 5 % 4 = 1.
        final int group = code & 0xFF;
        final int hash = code >>> 8;

        return new Rehashble(group, hash);
    }

    /**
     * Each instance keeps its own probe counter, and iterator() returns the same object rather
     * than a fresh one, so a returned Retrievable can be walked only once.
     */
    private class Rehashble implements Retrievable<Invoker<T>>, Iterator<Invoker<T>> {

        private final int group;
        private final int hash;
        private int count = 0;

        Rehashble(int group, int hash) {
            this.group = group;
            this.hash = hash;
        }

        /**
         * Allows at most twice the slot count in probes, so iteration ends even when probes repeat
         * slots or hit null ones.
         */
        @Override
        public boolean hasNext() {
            // 遍历forks * 2次之后
            return count < orderedInvokers.length * 2;
        }

        @Override
        public Invoker<T> next() {
            Invoker<T> inv = null;
            // Null slots are skipped by probing again; once the probe budget runs out, next
            // returns null instead of throwing.
            while (hasNext() && inv == null) {
                if (count == 0) {
                    inv = orderedInvokers[group % orderedInvokers.length];
                } else {
                    // With hash 2 and four slots, probes 1, 2 and 3 compute 1994, 3988 and 5982
                    // and land on slots 2, 0 and 2. With hash 0 the probes use count + group
                    // instead, so group 5 visits slots 2, 3 and 0.
                    int code = hash == 0 ? count + group : hash * count * 997;
                    // 乘法可能溢出为负数, 去掉符号位
                    inv = orderedInvokers[(code & Integer.MAX_VALUE) % orderedInvokers.length];
                }

                ++count;
            }

            return inv;
        }

        @Override
        public void remove() {
            throw new IllegalStateException("this is readonly!");
        }

        @Override
        public Iterator<Invoker<T>> iterator() {
            return this;
        }
    }

    /**
     * 按照 ordered 配置的顺序合集invokers
     */
    private void sortInvokers(final List<Invoker<T>> invokers, String ordered) {
        // Maps each host:port name to its position in the ordered list, which becomes its slot
        // index.
        Map<String, Integer> map = new HashMap<String, Integer>();

        int order = 0;
        // Entries that are empty after trimming are dropped, so "a:1; ;b:2" yields positions 0 and
        // 1.
        for (String name : Search.split(ordered, ';')) {
            name = name.trim();
            if (!name.isEmpty()) {
                map.put(name, order++);
            }
        }

        // The number of named hosts must equal forks exactly, otherwise construction fails.
        if (orderedInvokers.length != map.size()) {
            throw new IllegalArgumentException("forks 与 orderedList 个数无法匹配: " + orderedInvokers.length + "/" + map.size());
        }

        for (Invoker<T> inv : invokers) {
            URL url = inv.getUrl();
            String addr = url.getIp() + ":" + url.getPort();
            // Removing the entry lets each name fill at most one slot; a second invoker with the
            // same host:port is logged and skipped like an unknown one.
            Integer idx = map.remove(addr);
            if (idx == null) {
                log.error("address[{}] can't match ordered[{}], ignore it !!!! \n url: {}", addr, map, url);
                continue;
            }
            orderedInvokers[idx] = inv;
        }

        // Names left in the map had no matching invoker, so their slots stay null.
        if (map.size() > 0) {
            log.info("oderedList 剩余无法匹配的host,这些机器已经下线: {}", map);
        }
    }

    private static <T> void rehash(List<RankNode<T>> list, T[] dist) {
        int forks = dist.length;
        // 通过排序之后挑选保证哈希的合理性
        Collections.sort(list);

        List<T> crashed = new ArrayList<T>();
        for (RankNode<T> node : list) {
            // The slot is rank modulo forks. With three slots, ranks 4, 7 and 10 all map to slot
            // 1: the first value to arrive takes it and the others are queued as collisions.
            int code = node.getRank() % forks;
            if (dist[code] == null) {
                dist[code] = node.getValue();
            } else {
                crashed.add(node.getValue());
                log.info("Code 发生碰撞: {} {} {}", code, node.getValue(), dist[code]);
            }
        }

        // Collided values fill the lowest empty slots in order, so in that example they land in
        // slots 0 and 2; any value that finds no empty slot is left out.
        for (T t : crashed) {
            for (int i = 0; i < dist.length; ++i) {
                if (dist[i] == null) {
                    dist[i] = t;
                    break;
                }
            }
        }
    }

    /**
     * Stored by the constructor and only exposed here; nothing in this class reads it.
     */
    public int getInitCode() {
        return initCode;
    }

    public static void main(String[] args) {
    }

    public int getRetries() {
        return retries;
    }
}
