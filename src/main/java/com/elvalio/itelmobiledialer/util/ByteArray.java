package com.elvalio.itelmobiledialer.util;

/**
 * A byte buffer and the count of its bytes in use.
 */
public final class ByteArray {
    public byte[] arr;
    public int length;

    public ByteArray(int capacity) {
        this.arr = new byte[capacity];
    }

    /**
     * Uses the platform default charset, and all of its bytes count as in use.
     */
    public ByteArray(String text) {
        this.arr = text.getBytes();
        this.length = this.arr.length;
    }

    public final void reset() {
        this.length = 0;
    }

    /**
     * There is no capacity check: if this.arr is shorter than other.length, arraycopy throws
     * IndexOutOfBoundsException.
     */
    public final void copy(ByteArray other) {
        System.arraycopy(other.arr, 0, this.arr, 0, other.length);
        this.length = other.length;
    }

    public final boolean isEmpty() {
        return this.length == 0;
    }
}
