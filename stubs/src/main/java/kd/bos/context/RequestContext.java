package kd.bos.context;

/**
 * Stand-in for the platform's request context (the login): the current user id comes from the
 * system property currUserId, 0 when unset.
 */
public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.getLong("currUserId", 0L);
    }
}
