// Stand-in for the maker's blocking library (qunar.blocking.base.Context): a handler's verdict.
package qunar.blocking.base;

public class Context<I, R> {
    public enum Status {
        SUCCESS, FAIL
    }

    public final Status status;
    public final R response;

    public Context(Status status, R response) {
        this.status = status;
        this.response = response;
    }
}
