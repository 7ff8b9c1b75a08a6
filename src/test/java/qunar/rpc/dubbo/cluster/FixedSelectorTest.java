/*
 * Checks the order FixedSelector.select yields. With an ordered list each name fills its slot and
 * unmatched slots yield null, and forks must equal the number of names. Without a list, the
 * hash-based order does not depend on the order of the invoker list.
 */
package qunar.rpc.dubbo.cluster;

import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import qunar.rpc.Greeter;

import static org.junit.Assert.assertEquals;

public class FixedSelectorTest {

    private static List<Invoker<Greeter>> invokers(String... addresses) {
        List<Invoker<Greeter>> invokers = new ArrayList<Invoker<Greeter>>();
        for (String address : addresses) {
            invokers.add(new AddressInvoker(address, "up"));
        }
        return invokers;
    }

    /**
     * Null entries are kept as null, so a test can see slots that have no matching invoker.
     */
    private static List<String> walk(FixedSelector<Greeter> selector, int code) {
        List<String> addresses = new ArrayList<String>();
        for (Invoker<Greeter> invoker : selector.select(code)) {
            addresses.add(invoker == null ? null : invoker.getUrl().getAddress());
        }
        return addresses;
    }

    @Test
    public void orderedNamesTakeTheirSlotsAndEmptySlotsAreSkipped() {
        FixedSelector<Greeter> selector = new FixedSelector<Greeter>(invokers("10.0.0.1:1", "10.0.0.2:2", "10.0.0.9:9"),
                0, 2, 3, "10.0.0.2:2; 10.0.0.1:1;;10.0.0.3:3");
        assertEquals(Arrays.asList("10.0.0.2:2", "10.0.0.1:1", "10.0.0.2:2", "10.0.0.1:1", null), walk(selector, 0));
        assertEquals(Arrays.asList("10.0.0.1:1", "10.0.0.2:2", "10.0.0.1:1", "10.0.0.2:2"), walk(selector, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void forksMustMatchTheOrderedNames() {
        // One ordered name but forks=2, so the constructor throws.
        new FixedSelector<Greeter>(invokers("10.0.0.1:1"), 0, 2, 2, "10.0.0.1:1");
    }

    @Test
    public void hashOrderIsTheSameWhateverTheListOrderWithinForksTimesTwoPicks() {
        // Code 0x0100 with no ordered list gives the same walk for both invoker orders. The walk
        // has 6 entries, twice forks, and visits all three addresses.
        List<String> walked = walk(new FixedSelector<Greeter>(invokers("10.0.0.1:1", "10.0.0.2:2", "10.0.0.3:3"), 0, 2, 3, null), 0x0100);
        assertEquals(walked, walk(new FixedSelector<Greeter>(invokers("10.0.0.3:3", "10.0.0.1:1", "10.0.0.2:2"), 0, 2, 3, null), 0x0100));
        assertEquals(6, walked.size());
        assertEquals(3, new HashSet<String>(walked).size());
    }
}
