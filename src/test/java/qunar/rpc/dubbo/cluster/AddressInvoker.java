/*
 * Stub provider for cluster tests, identified by a dubbo URL at the given address. State fails
 * makes invoke throw an RpcException naming the address, and state down makes isAvailable false.
 * Any other state answers with the address.
 */
package qunar.rpc.dubbo.cluster;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

import qunar.rpc.Greeter;

/** A provider at an address that answers with its address, fails, or is down. */
class AddressInvoker implements Invoker<Greeter> {
    private final URL url;
    private final String state;

    AddressInvoker(String address, String state) {
        this.url = URL.valueOf("dubbo://" + address + "/qunar.rpc.Greeter");
        this.state = state;
    }

    @Override
    public Class<Greeter> getInterface() {
        return Greeter.class;
    }

    @Override
    public Result invoke(Invocation invocation) throws RpcException {
        if ("fails".equals(state)) {
            throw new RpcException("failed at " + url.getAddress());
        }
        // The value is host:port, so a test can tell which provider answered.
        return new RpcResult(url.getAddress());
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public boolean isAvailable() {
        // Only down is unavailable; a failing invoker still reports available, so a cluster tries
        // it and gets its exception.
        return !"down".equals(state);
    }

    @Override
    public void destroy() {
    }
}
