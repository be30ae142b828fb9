/*
 * Matches AsyncTask's cancel signature, so an AsyncTask subclass satisfies it unchanged.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * A running track-info lookup that the screen can stop; once cancelled, it reports no result.
 */
public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
