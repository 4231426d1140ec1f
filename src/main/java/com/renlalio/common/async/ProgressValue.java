package com.renlalio.common.async;

/** Bytes read so far and the total (-1 when the length is unknown). */
public class ProgressValue {
    public final long current;
    public final long total;

    public ProgressValue(long current, long total) {
        this.current = current;
        this.total = total;
    }
}
