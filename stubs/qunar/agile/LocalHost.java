// Stand-in for the maker's utility library (qunar.agile.LocalHost).
package qunar.agile;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalHost {
    private LocalHost() {
    }

    /** The non-loopback IPv4 addresses of the interfaces that are up. */
    public static List<Inet4Address> getNoLoopBackV4() {
        List<Inet4Address> result = new ArrayList<Inet4Address>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        result.add((Inet4Address) address);
                    }
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
