// Stand-in for the maker's metrics library (qunar.metrics.Timer): hands the timing on to Dropwizard.
package qunar.metrics;

public class Timer {
    private final com.codahale.metrics.Timer timer;

    Timer(com.codahale.metrics.Timer timer) {
        this.timer = timer;
    }

    public Context time() {
        return new Context(timer.time());
    }

    public static class Context {
        private final com.codahale.metrics.Timer.Context context;

        Context(com.codahale.metrics.Timer.Context context) {
            this.context = context;
        }

        public void stop() {
            context.stop();
        }
    }
}
