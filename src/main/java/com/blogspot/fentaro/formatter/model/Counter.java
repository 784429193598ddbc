/*
 * Tallies braces and brackets, both starting at zero, beside a Line left null.
 */
package com.blogspot.fentaro.formatter.model;

public class Counter {
    public Line line;
    public int braces, brackets;

    public Counter() {
        this.braces = 0;
        this.brackets = 0;
    }
}
