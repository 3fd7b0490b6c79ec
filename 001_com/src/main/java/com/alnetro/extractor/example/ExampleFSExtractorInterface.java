/*
 * Lists the regular files of a local folder and streams one of them as a PositionedReadable.
 * Listing returns bare file names in sorted order. Extraction opens one FileChannel and serves it
 * two ways: sequential reads go through a channel input stream, and chunk reads use positional
 * channel reads.
 */
package com.alnetro.extractor.example;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.hdfs.PartitionInfo;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example source: the files of the local folder named by the connection string.
 */
public class ExampleFSExtractorInterface implements Extractor {

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) throws Exception {
        List<String> files = new ArrayList<>();
        // The filter keeps regular files only, so subfolders are never listed.
        for (File f : new File(bpi.getConnectionString()).listFiles(File::isFile)) {
            files.add(f.getName());
        }
        // A null comparator sorts the names in natural String order.
        files.sort(null);
        return files;
    }

    @Override
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        // The file name is resolved inside the folder named by the connection string.
        FileChannel channel = FileChannel.open(new File(bpi.getConnectionString(), bpi.getFileName()).toPath());
        InputStream in = Channels.newInputStream(channel);
        // Positional reads leave the channel's position alone, so a get-all after chunks still
        // sends the whole file.
        return new PositionedReadable() {
            @Override
            public long size() throws IOException {
                return channel.size();
            }

            @Override
            public void readAt(long position, byte[] buffer) throws IOException {
                // A channel read can return fewer bytes than asked for, so the read repeats. Each
                // read starts at position plus the bytes already filled: for a 10-byte buffer at
                // position 100, a first read of 4 bytes is followed by a read at 104 into buffer
                // slot 4.
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                while (bb.hasRemaining() && channel.read(bb, position + bb.position()) > 0) {
                }
                // Bytes still missing after the loop mean the file ended before the buffer was
                // full.
                if (bb.hasRemaining()) {
                    throw new EOFException("Chunk ends past the end of the file");
                }
            }

            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Closing the stream returned by Channels.newInputStream also closes the channel.
                in.close();
            }
        };
    }
}
