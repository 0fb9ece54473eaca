/*
 * Holds one queued write: the caller's array, its start offset and byte count.
 */
package com.melnovio.common.line.socket;

public class WriteRequest {
    public byte[] data;
    public int offset;
    public int size;

    public WriteRequest(byte[] data, int offset, int size) {
        this.data = data;
        this.offset = offset;
        this.size = size;
    }
}
