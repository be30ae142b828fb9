package com.ixlerel.dev904880.app1151197;

/**
 * A VisibilityControl that may be hidden from another thread.
 */
public class SimpleVisibilityControl implements VisibilityControl {
    private volatile boolean hidden;

    @Override
    public void hide() {
        hidden = true;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }
}
