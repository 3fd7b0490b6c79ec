package com.alnetro.hdfs;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian frame fields: every number is a 64-bit long, bytes and strings are a length then
 * the raw (UTF-8) bytes. Reads take System.in unbuffered, so nothing is read ahead.
 */
public class StdHelper {

    private static LittleEndianDataInputStream in() {
        return new LittleEndianDataInputStream(System.in);
    }

    public static void outputInt(long value, PrintStream out) throws IOException {
        new LittleEndianDataOutputStream(out).writeLong(value);
    }

    /**
     * A null array is sent as an empty one.
     */
    public static void outputBytes(byte[] bytes, PrintStream out) throws IOException {
        bytes = bytes == null ? new byte[0] : bytes;
        outputInt(bytes.length, out);
        out.write(bytes);
    }

    public static void outputString(String s, PrintStream out) throws IOException {
        outputBytes(s.getBytes(StandardCharsets.UTF_8), out);
    }

    /**
     * End of input is reported as InterruptedException, which ends the data protocol cleanly.
     */
    public static long readInt() throws IOException, InterruptedException {
        try {
            return in().readLong();
        } catch (EOFException e) {
            throw new InterruptedException("EOF on stdin");
        }
    }

    public static byte[] readBytes() throws IOException, InterruptedException {
        byte[] bytes = new byte[(int) readInt()];
        try {
            in().readFully(bytes);
        } catch (EOFException e) {
            throw new InterruptedException("EOF on stdin");
        }
        return bytes;
    }

    public static String readString() throws IOException, InterruptedException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public static void discardLong() throws IOException, InterruptedException {
        readInt();
    }

    public static void discardString() throws IOException, InterruptedException {
        readBytes();
    }
}
