/*
 * End-to-end tests of the extractor driver's stdin/stdout framing, using Peer both to write
 * request frames and to read the answers. Most tests start ExtractorDriver as a child JVM. They
 * check which mode flags are accepted, listing batches, the chunk commands of a data request,
 * saved streams and logs, and closing of file streams. Two tests call the Protocol methods inside
 * this JVM instead, so that they can see the cookie frame or the extractor's opened streams. All
 * tests read the same two files, which are written once before any test runs.
 */
package com.alnetro.extractor.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.extractor.example.ExampleFSExtractorInterface;
import com.alnetro.hdfs.PartitionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractorDriverTest {
    @TempDir
    static Path dir;
    /**
     * Path of the files folder, passed as the connection string of each request header; the
     * listings that come back show the two files written there.
     */
    static String folder;

    @BeforeAll
    static void files() throws Exception {
        folder = Files.createDirectory(dir.resolve("files")).toString();
        Files.writeString(dir.resolve("files/a.txt"), "hello world");
        Files.writeString(dir.resolve("files/b.txt"), "second file here");
    }

    @Test
    void modeFlagsMustBeExactlyOne() throws Exception {
        // Giving both mode flags, or neither, makes the driver exit with status 1.
        assertEquals(1, new Peer().run("--get-data", "--get-source-metadata").exit);
        assertEquals(1, new Peer().run().exit);
    }

    @Test
    void metadataListsEachFileAndCountsBatchesDown() throws Exception {
        // Two header requests with --max-batches 2 produce two listing batches, after which the
        // driver stops.
        Peer peer = new Peer().header(folder, "", new byte[0], "", 0).header(folder, "", new byte[0], "", 0)
            .run("--get-source-metadata", "--max-batches", "2");
        assertEquals(0, peer.exit);
        for (long batchesLeft = 1; batchesLeft >= 0; --batchesLeft) {
            assertEquals("1 a.txt 0 1 1", peer.readPartition());
            assertEquals("1 b.txt 0 1 1", peer.readPartition());
            // the example extractor has no cookie, so no cookie frame: StreamEnd comes next
            assertEquals(2, peer.readNum());
            // The number after StreamEnd is the count of batches still allowed: 1 after the first
            // batch, 0 after the second, and then stdout ends, so the next read gives -1.
            assertEquals(batchesLeft, peer.readNum());
        }
        assertEquals(-1, peer.answer.read());
    }

    @Test
    void dataServesChunkCommandsAndListingsUntilEof() throws Exception {
        // The requests are: a data request for b.txt with command 0, command 1 (offset 7, length
        // 4) and command 2; a data request for a.txt with command 1 (offset 0, length 5) and
        // command 3; then request id 5 followed by a header.
        Peer peer = new Peer().extract(folder, "", new byte[0], "", "b.txt")
            .command(0).command(1).num(7).num(4).command(2)
            .extract(folder, "", new byte[0], "", "a.txt").command(1).num(0).num(5).command(3)
            .num(5).header(folder, "", new byte[0], "", 0)
            .run("--get-data");
        assertEquals(0, peer.exit);
        // header frame: seekable
        assertEquals(6, peer.readNum());
        assertEquals(1, peer.readNum());
        assertEquals(1, peer.answer.readByte());
        // Answer to command 0: tag 6, a payload length of 8, then a little-endian long 16, which
        // is the length of "second file here".
        assertEquals(6, peer.readNum());
        assertEquals(8, peer.readNum());
        assertEquals(16, peer.readNum());
        // Command 1 with offset 7 and length 4 cuts "file" out of "second file here"; command 2
        // then sends the whole file.
        assertEquals(6, peer.readNum());
        assertEquals("file", peer.readStr());
        assertEquals(6, peer.readNum());
        assertEquals("second file here", peer.readStr());
        // Tag 7 ends the request and is followed by a count that drops by one per request: 255
        // here, then 254 and 253.
        assertEquals(7, peer.readNum());
        assertEquals(255, peer.readNum());

        // 17 bytes is the a.txt header frame: an 8-byte tag, an 8-byte value and the 1-byte
        // seekable flag.
        peer.answer.skipNBytes(17);
        assertEquals(6, peer.readNum());
        assertEquals("hello", peer.readStr());
        assertEquals(7, peer.readNum());
        assertEquals(254, peer.readNum());

        // a command id other than data is answered as a listing
        assertEquals("1 a.txt 0 1 1", peer.readPartition());
        assertEquals("1 b.txt 0 1 1", peer.readPartition());
        assertEquals(2, peer.readNum());
        assertEquals(253, peer.readNum());
        // Once the requests on stdin run out, the driver writes "Hit EOF" to stderr and still
        // exits with 0.
        assertTrue(peer.err.contains("Hit EOF"));
    }

    @Test
    void savesStreamsAndLogsUnderTheInstanceName() throws Exception {
        Peer peer = new Peer().header(folder, "", new byte[0], "", 0)
            .run("--get-source-metadata", "--max-batches", "1", "--save-streams", "--log-dir", dir.toString(),
                "--instance", "i7", "--debug-logging");
        assertEquals(0, peer.exit);
        // --save-streams copies the exact bytes of stdin and stdout into files in --log-dir named
        // after --instance.
        assertArrayEquals(peer.sent(), Files.readAllBytes(dir.resolve("extractor-i7.stdin")));
        assertArrayEquals(peer.received, Files.readAllBytes(dir.resolve("extractor-i7.stdout")));
        assertTrue(Files.readString(dir.resolve("extractor-i7.log")).contains("DEBUG"));
    }

    @Test
    void filesOnlyListingAlwaysSendsACookieFrame() throws Exception {
        // Runs the list protocol inside this JVM. Unlike the driver run above, it writes tag 3
        // with an empty cookie before StreamEnd.
        Peer peer = new Peer().header(folder, "", new byte[0], "", 0).runInProcess(() ->
            Protocol.runListFilesProtocol(new ExampleFSExtractorInterface(),
                new CommandLineArgs(new String[] {"--get-source-metadata", "--max-batches", "1"})));
        assertEquals("1 a.txt 0 1 1", peer.readPartition());
        assertEquals("1 b.txt 0 1 1", peer.readPartition());
        assertEquals(3, peer.readNum());
        assertEquals(0, peer.readBytes().length);
        assertEquals(2, peer.readNum());
        assertEquals(0, peer.readNum());
    }

    @Test
    void dataRequestsCloseEachFileStream() throws Exception {
        // a.txt ends with command 2 and b.txt with command 3; --max-batches 2 stops the protocol
        // after the second request.
        Peer peer = new Peer().extract(folder, "", new byte[0], "", "a.txt").command(2)
            .extract(folder, "", new byte[0], "", "b.txt").command(1).num(0).num(6).command(3);
        List<InputStream> opened = new ArrayList<>();
        // The override keeps every stream the protocol opens, so the test can check those streams
        // after the run.
        peer.runInProcess(() -> Protocol.runExtractFileProtocol(new ExampleFSExtractorInterface() {
            @Override
            public InputStream extractFile(PartitionInfo bpi) throws Exception {
                opened.add(super.extractFile(bpi));
                return opened.get(opened.size() - 1);
            }
        }, new CommandLineArgs(new String[] {"--get-data", "--max-batches", "2"})));
        assertEquals(2, opened.size());
        for (InputStream stream : opened) {
            // Reading a closed file stream throws IOException, so this passes only if both streams
            // were closed.
            assertThrows(IOException.class, stream::read);
        }
    }
}
