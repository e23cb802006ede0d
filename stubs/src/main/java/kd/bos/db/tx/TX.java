package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's transaction manager: a per-thread stack of independent
 * transactions; DB calls run on the innermost open one.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        return handle;
    }

    /**
     * The connection of the innermost open transaction for the route, or null outside any
     * transaction.
     */
    public static Connection connection(String routeKey) {
        TXHandle handle = STACK.get().peek();
        return handle == null ? null : handle.connection(routeKey);
    }

    static void remove(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
