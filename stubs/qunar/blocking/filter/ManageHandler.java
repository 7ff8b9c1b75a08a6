// Stand-in for the maker's blocking library (qunar.blocking.filter.ManageHandler): ops requests
// <prefix>/block/<key>, <prefix>/unlock/<key> and <prefix>/clear/<key> change the rules of every
// handler in the container; each answers the current rules.
package qunar.blocking.filter;

import java.util.regex.Matcher;

import qunar.blocking.handler.DefaultInvokeHandler;
import qunar.management.RequestHandler;
import qunar.management.ServerManager;

public class ManageHandler implements RequestHandler {
    private BlockingHandlerContainer<? extends DefaultInvokeHandler<?, ?>> container;

    public ManageHandler(String regex) {
        ServerManager.getInstance().addRequestHandler(regex, this);
    }

    public void setContainer(BlockingHandlerContainer<? extends DefaultInvokeHandler<?, ?>> container) {
        this.container = container;
    }

    @Override
    public String handle(Matcher request) {
        String[] parts = request.group(1).split("/", 3);
        StringBuilder rules = new StringBuilder();
        for (DefaultInvokeHandler<?, ?> handler : container) {
            if (parts.length == 3) {
                String key = parts[2];
                if ("block".equals(parts[1])) {
                    handler.unlocked.remove(key);
                    handler.blocked.add(key);
                } else if ("unlock".equals(parts[1])) {
                    handler.blocked.remove(key);
                    handler.unlocked.add(key);
                } else if ("clear".equals(parts[1])) {
                    handler.blocked.remove(key);
                    handler.unlocked.remove(key);
                }
            }
            rules.append("blocked=").append(handler.blocked).append(" unlocked=").append(handler.unlocked).append('\n');
        }
        return rules.toString();
    }
}
