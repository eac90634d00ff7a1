package com.wellaren.view.observablescrollview;

/**
 * The direction of a drag: UP when the finger moved up, so the content scrolled on.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
