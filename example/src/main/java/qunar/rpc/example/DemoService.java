package qunar.rpc.example;

import qunar.rpc.publish.StreamHook;

public interface DemoService {

    String hello(String name);

    /** Writes size bytes through the publish service and hands back the hook to read them. */
    StreamHook report(int size);
}
