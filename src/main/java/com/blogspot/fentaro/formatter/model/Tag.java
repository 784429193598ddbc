/*
 * Holds six private fields (a BigInteger, two Longs and three Strings), each exposed only through
 * a getter; the class declares no setter or constructor that assigns them.
 */
package com.blogspot.fentaro.formatter.model;

import java.math.BigInteger;

public class Tag {

    private BigInteger c;
    private String g;
    private String n;
    private Long r;
    private Long s;
    private String u;

    public BigInteger getC() {
        return c;
    }

    public String getG() {
        return g;
    }

    public String getN() {
        return n;
    }

    public Long getR() {
        return r;
    }

    public Long getS() {
        return s;
    }

    public String getU() {
        return u;
    }
}
