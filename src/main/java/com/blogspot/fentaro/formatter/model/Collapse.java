/*
 * Holds a text string together with its Line; both fields are public.
 */
package com.blogspot.fentaro.formatter.model;

public class Collapse {
    public String txt;
    public Line line;

    public Collapse(String txt, Line line) {
        this.txt = txt;
        this.line = line;
    }

}
