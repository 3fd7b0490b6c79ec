/*
 * Test double for the pipeline side of the extractor protocol. The builder methods append
 * little-endian request frames to an in-memory buffer. run, or runInProcess, then feeds the whole
 * buffer to the extractor as stdin and keeps all of stdout. The read methods then walk that
 * captured answer in order, one frame at a time. Requests must therefore be built completely
 * before either run method is called, and answers can only be read afterwards.
 */
package com.alnetro.extractor.impl;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The pipeline's side of the wire: writes request frames, starts ExtractorDriver as a process
 * and reads its answer frames.
 */
public class Peer {
    /**
     * Holds every request byte written so far; sent() returns a copy of it as the stdin to feed.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private final LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(requests);
    public LittleEndianDataInputStream answer;
    public byte[] received;
    public String err;
    public int exit;

    /**
     * An 8-byte little-endian long; numbers and length prefixes both use this form.
     */
    public Peer num(long v) throws IOException {
        out.writeLong(v);
        return this;
    }

    /**
     * Length-prefixed frame: an 8-byte length, then the raw bytes, so an empty array writes only
     * the zero length.
     */
    public Peer bytes(byte[] b) throws IOException {
        out.writeLong(b.length);
        out.write(b);
        return this;
    }

    public Peer str(String s) throws IOException {
        return bytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes only the low byte of type.
     */
    public Peer command(int type) throws IOException {
        out.writeByte(type);
        return this;
    }

    public Peer header(String connection, String config, byte[] cookie, String handle, long syncId) throws IOException {
        // Header layout: connection, config, an empty string, cookie, 0, handle, sync id, 0.
        return str(connection).str(config).str("").bytes(cookie).num(0).str(handle).num(syncId).num(0);
    }

    public Peer extract(String connection, String config, byte[] cookie, String handle, String file) throws IOException {
        // The leading 1 is the id of a data request (other ids are answered as listings), and the
        // sync id is 1. The header is followed by the file name, two zeros and an empty string.
        return num(1).header(connection, config, cookie, handle, 1).str(file).num(0).num(0).str("");
    }

    public Peer run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), ExtractorDriver.class.getName()));
        cmd.addAll(List.of(args));
        File errFile = File.createTempFile("err", ".txt");
        errFile.deleteOnExit();
        // stderr goes to a file so that a chatty child cannot fill a pipe that nobody reads.
        Process p = new ProcessBuilder(cmd).redirectError(errFile).start();
        // Closing stdin after the write gives the child EOF, and the driver reacts to EOF by
        // stopping.
        try (OutputStream stdin = p.getOutputStream()) {
            stdin.write(sent());
        } catch (IOException e) {
            // the process may exit before it reads all requests
        }
        // stdout is read to its end before waiting, so the child never blocks on a full pipe; the
        // read returns when the child closes stdout.
        received = p.getInputStream().readAllBytes();
        answer = new LittleEndianDataInputStream(new ByteArrayInputStream(received));
        p.waitFor(5, TimeUnit.MINUTES);
        // exitValue throws IllegalThreadStateException if the child is still running after the
        // 5-minute wait.
        exit = p.exitValue();
        err = Files.readString(errFile.toPath());
        return this;
    }

    /**
     * Like run, but calls the protocol in this process on the requests, so a test can look at the
     * extractor afterwards.
     */
    public Peer runInProcess(Call protocol) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream stdout = System.out;
        try {
            // Restored in finally even when the protocol throws. stderr is not redirected, and
            // exit and err keep their old values.
            System.setIn(new ByteArrayInputStream(sent()));
            System.setOut(new PrintStream(out));
            protocol.call();
        } finally {
            System.setIn(in);
            System.setOut(stdout);
        }
        received = out.toByteArray();
        answer = new LittleEndianDataInputStream(new ByteArrayInputStream(received));
        return this;
    }

    public interface Call {
        void call() throws Exception;
    }

    public byte[] sent() {
        return requests.toByteArray();
    }

    public long readNum() throws IOException {
        return answer.readLong();
    }

    public byte[] readBytes() throws IOException {
        // The length is narrowed to int, so lengths must fit in an int.
        byte[] b = new byte[(int) answer.readLong()];
        answer.readFully(b);
        return b;
    }

    public String readStr() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A partition frame as "name low high future".
     */
    public String readPartition() throws IOException {
        String p = readNum() + " " + readStr() + " " + readNum() + " " + readNum() + " " + readNum();
        // The partition's trailing string is read only to skip it.
        readStr();
        return p;
    }
}
