package com.ixlerel.dev904880.app1151197;

/**
 * A flag a worker polls: once hidden, the load or save it guards stops.
 */
public interface VisibilityControl {
    void hide();

    boolean isHidden();
}
