package com.sky.switcher;

/**
 * Runs a final action exactly once, either after settling or when the
 * timeout fires. All clock access goes through the injectable
 * {@link Scheduler}.
 *
 * Invariants:
 * - after finish, a late settled event is ignored rather than armed;
 * - onStart always runs right before the final action.
 */
final class SettleDispatcher {
    /** Delay after settling before the final action may run. */
    static final long SETTLE_MS = 500;
    /** Timeout after which the idle action runs. */
    static final long IDLE_TIMEOUT_MS = 5000;

    interface Scheduler {
        long now();

        void post(Runnable task);

        void postDelayed(Runnable task, long delayMs);

        /** Reports a non-fatal runtime failure. */
        default void reportError(RuntimeException error) {}
    }

    private static final int PHASE_IDLE = 0;
    private static final int PHASE_STARTED = 1;
    private static final int PHASE_SETTLING = 2;
    private static final int PHASE_FINISHED = 3;

    private final Scheduler clock;
    private final Runnable onStart;
    private final Runnable onIdle;
    private final long deadline;
    private int phase = PHASE_IDLE;
    private long quietUntil;

    SettleDispatcher(Scheduler clock, Runnable onStart, Runnable onIdle) {
        this.clock = clock;
        this.onStart = onStart;
        this.onIdle = onIdle;
        // The timeout is counted from construction; tryBegin after it has passed runs the idle
        // action instead of starting.
        this.deadline = clock.now() + IDLE_TIMEOUT_MS;
        clock.postDelayed(timeoutTask, IDLE_TIMEOUT_MS);
    }

    synchronized boolean tryBegin() {
        if (phase != PHASE_IDLE) return false;
        if (clock.now() >= deadline) {
            onTimeout();
            return false;
        }
        phase = PHASE_STARTED;
        // Posting the timeout runs onTimeout soon, which returns early while the phase is STARTED.
        clock.post(timeoutTask);
        return true;
    }

    synchronized void finish(Runnable done) {
        // finish runs at most once; later calls, including late timeouts, are ignored.
        if (phase == PHASE_FINISHED) return;
        phase = PHASE_FINISHED;
        clock.post(timeoutTask);
        clock.postDelayed(new Runnable() {
            public void run() {
                onStart.run();
                try {
                    done.run();
                } catch (RuntimeException error) {
                    clock.reportError(error);
                }
            }
        }, Math.max(0, quietUntil - clock.now()));
    }

    synchronized boolean isIdle() {
        return phase == PHASE_IDLE && clock.now() < deadline;
    }

    synchronized void beginSettle() {
        if (phase == PHASE_FINISHED) return;
        // A settle that did not follow tryBegin is reported but still accepted.
        if (phase != PHASE_STARTED) clock.reportError(new IllegalStateException("dispatch_phase:" + phase));
        phase = PHASE_SETTLING;
        quietUntil = clock.now() + SETTLE_MS;
        // Re-arms the timeout so a settle that never finishes still ends in the idle action.
        clock.postDelayed(timeoutTask, IDLE_TIMEOUT_MS);
    }

    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            onTimeout();
        }
    };

    private synchronized void onTimeout() {
        // While started, the timeout waits for beginSettle; a finished dispatcher ignores it.
        if (phase == PHASE_STARTED || phase == PHASE_FINISHED) return;
        finish(onIdle);
    }
}
