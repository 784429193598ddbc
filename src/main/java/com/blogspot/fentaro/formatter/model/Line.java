/*
 * Holds from/to positions, starting at -1, and three flags; isArrow needs from >= 0 and to > 0.
 */
package com.blogspot.fentaro.formatter.model;

public class Line {
    public boolean is_brace, is_closed, is_up;
    public int from, to;

    public Line() {
        this.from = -1;
        this.to = -1;
    }

    public boolean isArrow() {
        return from >= 0 && to > 0;
    }
}
