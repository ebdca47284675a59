package com.lanvino.common.util.t9;

/**
 * A matched run of characters in a name or number: from start (inclusive) to end (exclusive).
 */
public class SmartDialMatchPosition {

    /**
     * The run's length is end - start.
     */
    public final int start;
    public final int end;

    public SmartDialMatchPosition(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
