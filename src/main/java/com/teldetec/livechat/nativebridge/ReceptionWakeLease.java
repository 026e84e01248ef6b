package com.teldetec.livechat.nativebridge;

final class ReceptionWakeLease implements AutoCloseable {
    interface Lock {
        boolean held();
        void acquire(long timeout);
        void release();
    }

    static final long RENEW_AFTER = 5 * 60_000L;
    static final long TIMEOUT = 10 * 60_000L;

    private final Lock lock;
    private long renewedAt;
    private long timeout;
    private boolean closed;

    ReceptionWakeLease(Lock lock) {
        this.lock = lock;
    }

    /**
     * Only "balanced" and "duty" are accepted; anything else throws with a user-facing message.
     */
    static String mode(String value) {
        if ("balanced".equals(value) || "duty".equals(value)) return value;
        throw new IllegalArgumentException("请选择省电模式或值班模式");
    }

    /** Holds the lock only in duty mode while allowed, credentialed and online. */
    long update(
            String mode,
            boolean allowed,
            boolean credential,
            boolean network,
            long now,
            long credentialRemaining
    ) {
        return update(
                "duty".equals(mode) && allowed && credential && network,
                now,
                credentialRemaining
        );
    }

    /**
     * Once closed, or when the lock is not wanted or the credential has run out, the lock is
     * released and 0 means no renewal is needed.
     */
    synchronized long update(boolean wanted, long now, long credentialRemaining) {
        if (closed || !wanted || credentialRemaining <= 0) {
            release();
            return 0;
        }
        // Re-acquired when the timed lock has lapsed, half its timeout has passed, or a timeout cut
        // short by the credential ends before a refreshed credential does, so it never expires
        // while still wanted. The timeout never outlasts the credential.
        if (!lock.held() || now - renewedAt >= RENEW_AFTER
                || (timeout < TIMEOUT && credentialRemaining > timeout - (now - renewedAt))) {
            timeout = Math.min(TIMEOUT, credentialRemaining);
            lock.acquire(timeout);
            renewedAt = now;
        }
        // Delay until the next renewal, never below 1. With renewal at 0 and now at 120000, it is
        // 180000, or 60000 when only 60000 ms of credential remain.
        return Math.max(1, Math.min(credentialRemaining, RENEW_AFTER - (now - renewedAt)));
    }

    synchronized boolean held() {
        return lock.held();
    }

    private void release() {
        // Checked first so releasing an unheld lock is a no-op.
        if (lock.held()) lock.release();
    }

    @Override
    public synchronized void close() {
        closed = true;
        release();
    }
}
