/*
 * Single-value enum; STREAM is the only player type.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * How the screens have AudioService play their tracks.
 */
public enum PlayerType {
    STREAM
}
