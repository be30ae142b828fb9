/*
 * Cancellation switch shared between a caller and the worker it stops.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * A flag a worker polls: once cancelled, the load or save it guards stops.
 */
public interface CancelFlag {
    void cancel();

    boolean isCancelled();
}
