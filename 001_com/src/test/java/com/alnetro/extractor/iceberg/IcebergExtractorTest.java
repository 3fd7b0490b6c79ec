/*
 * Builds a Hadoop Iceberg table in a temporary folder with two appends and a delete, then runs
 * IcebergExtractor through Peer for one listing request and one data request. It checks that the
 * listing shows the newest file first and still includes the deleted one, that the delete snapshot
 * is only logged, and that the file arrives whole in a single chunk.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.extractor.impl.Peer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcebergExtractorTest {
    @TempDir
    Path dir;

    private DataFile dataFile(String name, String content) throws Exception {
        // The file size is the content length, which equals its byte count because the content is
        // ASCII; each file is declared as Parquet with one record.
        Path path = Files.writeString(dir.resolve(name), content);
        return DataFiles.builder(PartitionSpec.unpartitioned()).withPath(path.toString())
            .withFileSizeInBytes(content.length()).withRecordCount(1).withFormat(FileFormat.PARQUET).build();
    }

    @Test
    void listsAppendedFilesNewestFirstAndStreamsOneWhole() throws Exception {
        String location = dir.resolve("table").toString();
        Table table = new HadoopTables(new Configuration()).create(
            new Schema(Types.NestedField.required(1, "id", Types.LongType.get())), PartitionSpec.unpartitioned(), location);
        DataFile first = dataFile("first.parquet", "one");
        DataFile second = dataFile("second.parquet", "two two");
        table.newAppend().appendFile(first).commit();
        table.newAppend().appendFile(second).commit();
        // The delete makes a third snapshot, which the extractor reports as an unsupported
        // operation without failing.
        table.newDelete().deleteFile(first).commit();

        // The listing request uses the table location as connection string with an empty config;
        // the data request asks for the second file by its path.
        Peer peer = new Peer().num(0).header(location, "", new byte[0], "", 0)
            .extract(location, "", new byte[0], "", second.path().toString())
            .run("--get-data", "--extractor-interface-class", IcebergExtractor.class.getName());
        assertEquals(0, peer.exit);
        // The second file is listed before the first, each with a record count of 1.
        assertEquals("1 " + second.path() + " 0 1 1", peer.readPartition());
        assertEquals("1 " + first.path() + " 0 1 1", peer.readPartition());
        assertEquals(2, peer.readNum());
        assertEquals(255, peer.readNum());
        // The delete reaches stderr as a message while the process still exits with 0.
        assertTrue(peer.err.contains("Unsupported operation: delete"));

        // not seekable: the file comes whole
        assertEquals(6, peer.readNum());
        assertEquals(1, peer.readNum());
        assertEquals(0, peer.answer.readByte());
        // The single data chunk must equal the second file's content, "two two", which is 7 bytes.
        assertEquals(6, peer.readNum());
        assertEquals("two two", peer.readStr());
        assertEquals(7, peer.readNum());
        assertEquals(254, peer.readNum());
    }
}
