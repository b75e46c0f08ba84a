/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.db.tx;

/**
 * Transaction scopes. The stand-in database runs in autocommit on one connection, so scopes are markers
 * only: a rollback mark is recorded but nothing is undone.
 */
public class TX {
    public static TXHandle requiresNew() {
        return new Handle();
    }

    public static TXHandle notSupported() {
        return new Handle();
    }

    private static class Handle implements TXHandle {
        private boolean rollback;

        @Override
        public void markRollback() {
            rollback = true;
        }

        @Override
        public void close() {
            rollback = false;
        }
    }
}
