/*
 * Stores the raw result string given at construction; nothing here reads or parses it.
 */
package com.tortarix.mobile.pay.ali;

/**
 * A payment result as the handler receives it (the raw result string).
 */
public class Result {
    String rawResult;

    public Result(String rawResult) {
        this.rawResult = rawResult;
    }
}
