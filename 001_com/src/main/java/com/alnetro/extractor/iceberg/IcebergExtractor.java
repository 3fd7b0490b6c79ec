/*
 * Lists the data files of an Iceberg table stored as Hadoop tables and opens single files for
 * reading. makeListFilesIterator loads the table at the request's connection string. It walks
 * snapshots from the current one back through their parents and collects the paths of files added
 * by append snapshots. Any other operation is reported on stderr and skipped. extractFile opens
 * the file named in the request through Hadoop FileIO. IcebergExtractorInputStream adapts a
 * seekable stream and a given size to PositionedReadable.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.hdfs.PartitionInfo;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.SeekableInputStream;

public class IcebergExtractor implements Extractor {
    static class IcebergExtractorInputStream extends PositionedReadable {
        SeekableInputStream in;
        long size;

        IcebergExtractorInputStream(SeekableInputStream in_, long size_) {
            in = in_;
            size = size_;
        }

        @Override
        public long size() {
            return size;
        }

        /**
         * ByteStreams.readFully fills the whole buffer, so the buffer length is the number of
         * bytes read.
         */
        @Override
        public void readAt(long position, byte[] buffer) throws Exception {
            // Moves to the absolute position first, so a read is not affected by earlier reads or
            // seeks. A range past the end of the file throws EOFException.
            in.seek(position);
            ByteStreams.readFully(in, buffer);
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) throws Exception {
        String table_location = bpi.getConnectionString();
        // The walk also stops at a snapshot whose id equals last_snapshot, and here that value
        // stays -1.
        long last_snapshot = -1;
        Configuration conf = new Configuration();
        HadoopTables tables = new HadoopTables(conf);

        Table t = tables.load(table_location);
        ArrayList<String> resultFiles = new ArrayList<>();

        FileIO reader = new HadoopFileIO(conf);
        Snapshot s = t.currentSnapshot();
        // Snapshots are visited newest first, so files from later appends come before files from
        // earlier ones. An empty table has no current snapshot and yields an empty list.
        while (s != null && s.snapshotId() != last_snapshot) {
            switch (s.operation()) {
                case "append":
                    // addedDataFiles reads the snapshot's manifests through the Hadoop FileIO, so
                    // only files added by this snapshot are listed and not the whole table state.
                    for (DataFile f : s.addedDataFiles(reader)) {
                        resultFiles.add(f.path().toString());
                    }

                    break;
                case "delete":
                case "overwrite":
                case "replace":
                default:
                    System.err.printf("IcebergExtractor: Unsupported operation: %s\n", s.operation());
                    break;
            }

            // The first snapshot has no parent, which ends the loop. A parent no longer in the
            // table metadata makes t.snapshot return null, which also ends it.
            s = s.parentId() != null ? t.snapshot(s.parentId()) : null;
        }


        return resultFiles;
    }

    @Override
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        String f_path = bpi.getFileName();
        Configuration conf = new Configuration();
        FileIO reader = new HadoopFileIO(conf);
        InputFile fileReader = reader.newInputFile(f_path);

        // The caller owns the returned stream and must close it. Protocol closes it in its finally
        // block.
        return fileReader.newStream();
    }
}
