package com.alnetro.extractor.exposed;

import java.io.InputStream;

/**
 * A stream that also answers its size and reads at an absolute position, so Protocol can serve
 * the peer's chunk requests.
 */
public abstract class PositionedReadable extends InputStream {
    public abstract long size() throws Exception;

    public abstract void readAt(long position, byte[] buffer) throws Exception;
}
