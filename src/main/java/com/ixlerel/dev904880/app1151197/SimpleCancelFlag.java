/*
 * A cancel flag one thread sets and another polls, used by long-running work to stop early.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * A CancelFlag that may be cancelled from another thread.
 */
public class SimpleCancelFlag implements CancelFlag {
    /**
     * volatile makes a cancel from one thread visible to a worker polling on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
