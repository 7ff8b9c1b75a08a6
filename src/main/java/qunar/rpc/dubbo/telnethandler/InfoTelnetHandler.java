/*
 * Answers a telnet command with the registry URLs and the exported Dubbo service URLs for one
 * interface. telnet takes the interface name from the message, or from the channel's
 * "telnet.service" attribute when the message is empty. It then appends the registries section and
 * the services section into one StringBuilder. With no name from either source it returns a prompt
 * string instead of a report.
 */
package qunar.rpc.dubbo.telnethandler;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.telnet.TelnetHandler;
import com.alibaba.dubbo.remoting.telnet.support.Help;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import java.util.Collection;

@Activate
@Help(summary = "show dubbo info")
public class InfoTelnetHandler implements TelnetHandler {


	@Override
	public String telnet(Channel channel, String message) throws RemotingException {
		String service = message;
		// A null or empty message falls back to the channel attribute; if that is also null or
		// empty, the prompt below is returned.
		if(message==null || message.length() == 0) {
			service = (String)channel.getAttribute("telnet.service");
		}
		if ( service!=null && service.length() != 0) {
			StringBuilder result=new StringBuilder();
			appendRegistries(result);
			appendServices(service, result);
			return result.toString();
		}else {
			return "Please provide interface full name";
		}
	}

	private void appendServices(String service, final StringBuilder result) {
		result.append("-------------services-----------------------\n");
		DubboProtocol protocol = DubboProtocol.getDubboProtocol();
		Collection<Exporter<?>> exporters = protocol.getExporters();
		for (Exporter<?> exporter : exporters) {
			// Matching is exact against the canonical class name, so a simple name without its
			// package matches nothing; each matching exporter adds one full URL line.
			if(service.equals(exporter.getInvoker().getInterface().getCanonicalName())){
				result.append(exporter.getInvoker().getUrl().toFullString());
				result.append("\n");
			}
		}
	}

	private void appendRegistries(final StringBuilder result) {
		result.append("-------------registries-----------------------\n");
		Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
		for (Registry registry : registries) {
			result.append(registry.getUrl().toFullString());
			result.append("\n");
		}
	}
}
