/*
 * Defines what an extractor must supply: a list of files or partitions for a PartitionInfo
 * request, an InputStream for one file, an optional cookie, and a close step. Partition is an
 * immutable name with three offsets, and equals compares all four fields. The default methods
 * return null for the partition list and the cookie, and close does nothing.
 */
package com.alnetro.extractor.exposed;

import com.alnetro.hdfs.PartitionInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Extractor extends Closeable {
    public static class Partition {
        public final String name;
        public final long lowestAvailableOffset;
        public final long highestAvailableOffset;
        public final long futureAvailableOffset;

        /**
         * With this constructor the future offset equals the highest offset, so Partition("f", 0,
         * 1) gives offsets 0, 1 and 1.
         */
        public Partition(String name, long lowestOffset, long highestOffset) {
            this.name = name;
            lowestAvailableOffset = lowestOffset;
            highestAvailableOffset = highestOffset;
            futureAvailableOffset = highestOffset;
        }

        public Partition(String name, long lowestOffset, long highestOffset, long futureHighestOffset) {
            this.name = name;
            lowestAvailableOffset = lowestOffset;
            highestAvailableOffset = highestOffset;
            futureAvailableOffset = futureHighestOffset;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            // Requiring the exact same class means a subclass instance never equals a plain
            // Partition, even with identical fields.
            if (!o.getClass().equals(this.getClass())) {
                return false;
            }
            Partition p = (Partition) o;
            return p.name.equals(this.name) &&
                   p.lowestAvailableOffset == this.lowestAvailableOffset &&
                   p.highestAvailableOffset == this.highestAvailableOffset &&
                   p.futureAvailableOffset == this.futureAvailableOffset;
        }
    }

    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) throws Exception;

    /**
     * Protocol calls this only when makeListFilesIterator returns null.
     */
    default public Iterable<Partition> makeListPartitionsIterator(PartitionInfo ebpi) throws Exception {
        return null;
    }

    public InputStream extractFile(PartitionInfo bpi) throws Exception;

    /**
     * When the cookie is null, runListPartitionsIteration leaves the cookie frame out of its
     * reply.
     */
    default public byte[] getCookie()  throws Exception {
        return null;
    }

    @Override
    default public void close() throws IOException {

    }
}
