/*
 * Carries out the binary exchange over stdin and stdout between a host and an Extractor. Each run
 * method loops over batches, counting down from getMaxBatches() - 1 to 0, and ends every reply
 * with the number of batches still left. Request headers are read through StdHelper. Replies are
 * tagged frames: source partitions, an optional cookie, a stream end, or file bytes. While a reply
 * is built, System.out points at System.err, and the real stream is restored in finally. In
 * extract mode a command number first picks between a metadata listing and file data. Data from a
 * seekable stream is served by chunk commands, and any other stream is sent whole.
 */
package com.alnetro.extractor.impl;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.hdfs.PartitionInfo;
import com.alnetro.hdfs.StdHelper;

import java.io.InputStream;
import java.io.PrintStream;

public class Protocol {

    /**
     * These tags open each reply item, and the host must use the same numbers.
     */
    private static long SourcePartitionFrame = 1l;
    private static long StreamEnd = 2l;
    private static long Cookie = 3l;
    private static long BeginFrame = 6l;
    private static long EndOfBatchPartition = 7l;

    //Command numbers
    private static int CmdGetMetadata = 0;
    /**
     * In extract mode any command other than CmdGetData is handled as a listing request.
     */
    private static int CmdGetData = 1;

    public static void runListFilesProtocol(Extractor extractor, CommandLineArgs cla) throws Exception {
        // With the default of 256 batches, batchesLeft runs from 255 down to 0, so the last reply
        // carries 0. A maximum of 0 or less runs no batch at all.
        for(int batchesLeft = cla.getMaxBatches() - 1; batchesLeft >= 0; --batchesLeft){
            PartitionInfo bpi = new PartitionInfo();
            readListFilesHeader(bpi);

            // The real stdout is kept before the redirect, and every frame is written to it
            // directly.
            PrintStream realOut = System.out;

            try {
                // This is IMPORTANT at the moment, so that no accidental prints get attached to the output connection
                System.setOut(System.err);

                Iterable<String> files = extractor.makeListFilesIterator(bpi);

                for (String f : files) {
                    outputFile(f, realOut);
                }

                // Unlike runListPartitionsIteration, this writes the cookie frame whatever
                // getCookie returns.
                byte[] cookie = extractor.getCookie();

                StdHelper.outputInt(Cookie, realOut);
                StdHelper.outputBytes(cookie, realOut);
                StdHelper.outputInt(StreamEnd, realOut);
                StdHelper.outputInt(batchesLeft, realOut);
                realOut.flush();
            }
            finally {
                System.setOut(realOut);
            }
        }
    }

    private static void runListPartitionsIteration(Extractor extractor, int cmd, long batchesLeft) throws Exception {
        PartitionInfo bpi = new PartitionInfo();
        readListFilesHeader(bpi);
        // The command id is set after the header is read, so the extractor can tell which request
        // it is serving.
        bpi.commandId = cmd;
        PrintStream realOut = System.out;

        try {
            // This is IMPORTANT at the moment, so that no accidental prints get attached to the output connection
            System.setOut(System.err);

            // A non-null file list takes precedence, and only a null one falls back to the
            // partition iterator.
            Iterable<String> parts = extractor.makeListFilesIterator(bpi);
            if (parts != null) {
                for (String file : parts) {
                    outputFile(file, realOut);
                }
            } else {
                Iterable<Extractor.Partition> offsets = extractor.makeListPartitionsIterator(bpi);
                for (Extractor.Partition o : offsets) {
                    outputPartition(o, realOut);
                }
            }
            byte[] cookie = extractor.getCookie();

            if (cookie != null) {
                StdHelper.outputInt(Cookie, realOut);
                StdHelper.outputBytes(cookie, realOut);
            }

            StdHelper.outputInt(StreamEnd, realOut);
            StdHelper.outputInt(batchesLeft, realOut);

            realOut.flush();
        }
        finally {
            System.setOut(realOut);
        }
    }

    public static void runListPartitionsProtocol(Extractor extractor, CommandLineArgs cla) throws Exception {
        for(int batchesLeft = cla.getMaxBatches() - 1; batchesLeft >= 0; --batchesLeft){
            runListPartitionsIteration(extractor, CmdGetMetadata, batchesLeft);
        }
    }

    /**
     * Sends the stream as frames of a BeginFrame tag, a length and the raw bytes, with at most
     * 8192 bytes per frame. Frame sizes follow whatever read returns. The end is marked with
     * EndOfBatchPartition and the batch count.
     */
    private static void streamWholeFile(PartitionInfo bpi, InputStream stream, PrintStream realOut, int batchesLeft) throws Exception {
        byte [] buffer = new byte[8192];

        while(true) {
            int size = stream.read(buffer);

            // read returns -1 only at end of stream, so an empty file produces no data frames,
            // only the end frame.
            if (size == -1) {
                break;
            }

            StdHelper.outputInt(BeginFrame, realOut);
            StdHelper.outputInt(size, realOut);
            realOut.write(buffer, 0, size);
        }

        StdHelper.outputInt(EndOfBatchPartition, realOut);
        StdHelper.outputInt(batchesLeft, realOut);
        realOut.flush();
    }

    public static void runExtractFileProtocol(Extractor extractor, CommandLineArgs cla) throws Exception {

        // Both the input wrapper and the command object are reused across batches.
        LittleEndianDataInputStream din = new LittleEndianDataInputStream(System.in);
        ChunkCommand command = new ChunkCommand();

        for(int batchesLeft = cla.getMaxBatches() - 1; batchesLeft >= 0; --batchesLeft) {

            System.err.println("New batch starting. Remaining:" + batchesLeft);

            // read command
            long cmd;
            try {
               // An InterruptedException from readInt is treated as end of input and ends the
               // whole run.
               cmd = StdHelper.readInt();
            }
            catch (InterruptedException e){
                System.err.println("Hit EOF. Exiting.");
                return;
            }

            if (cmd != CmdGetData) {
                // The command number is narrowed to int and passed through as the request's
                // command id.
                runListPartitionsIteration(extractor, (int)cmd, batchesLeft);
                continue;
            }

            PartitionInfo bpi = new PartitionInfo();
            readExtractFileHeader(bpi);

            PrintStream realOut = System.out;
            InputStream unknownStream = null;

            try {
            // This is IMPORTANT at the moment, so that no accidental prints get attached to the output connection
            System.setOut(System.err);
            // dout writes little-endian values straight to the real stdout and so bypasses the
            // redirect.
            LittleEndianDataOutputStream dout = new LittleEndianDataOutputStream(realOut);

            unknownStream = extractor.extractFile(bpi);

            // Only a stream that is a PositionedReadable takes the chunk-command path.
            boolean isSeekable = unknownStream instanceof PositionedReadable;

            // The first reply is a one-byte frame that tells the host whether chunk commands
            // follow.
            dout.writeLong(BeginFrame);
            dout.writeLong(1);
            dout.writeBoolean(isSeekable);
            dout.flush();

            if(!isSeekable) {
                streamWholeFile(bpi, unknownStream, realOut, batchesLeft);
                // continue still runs the finally block, so stdout is restored and the stream closed.
                continue;
            }

            PositionedReadable stream = (PositionedReadable) unknownStream;

            // Commands are served until the host sends Exit or GetAll, and each of these ends the
            // file with its own terminating frames.
            do {
                command.read(din);

                switch (command.type) {
                    case ChunkCommand.SizeCommand:
                        dout.writeLong(BeginFrame);
                        // The size reply is an 8-byte payload that holds the stream length.
                        dout.writeLong(8);
                        dout.writeLong(stream.size());
                        break;
                    case ChunkCommand.ChunkCommand:
                        // A new buffer of the requested size is filled completely. For example,
                        // offset 100 and size 50 send BeginFrame, 50 and then the 50 bytes.
                        byte[] buffer = new byte[command.chunk_size];
                        stream.readAt(command.chunk_offset, buffer);
                        dout.writeLong(BeginFrame);
                        dout.writeLong(command.chunk_size);
                        dout.write(buffer, 0, command.chunk_size);
                        break;
                    case ChunkCommand.GetAllCommand:
                        streamWholeFile(bpi, stream, realOut, batchesLeft);
                        break;
                    case ChunkCommand.ExitCommand:
                        dout.writeLong(EndOfBatchPartition);
                        dout.writeLong(batchesLeft);
                        break;
                }

                // Flushing after each reply lets the host read it before it sends the next
                // command.
                dout.flush();

            } while(command.type != ChunkCommand.ExitCommand && command.type != ChunkCommand.GetAllCommand);
            }
            finally {
                System.setOut(realOut);
                // Closing here runs on the normal path, the streamed path and after an exception.
                if (unknownStream != null) {
                    unknownStream.close();
                }
            }
        }
    }

    private static void outputPartition(Extractor.Partition o, PrintStream out) throws Exception {
        // A partition frame is the tag, the name, the lowest, highest and future offsets, and an
        // empty trailing string.
        StdHelper.outputInt(SourcePartitionFrame, out);
        StdHelper.outputString(o.name, out);
        StdHelper.outputInt(o.lowestAvailableOffset, out);
        StdHelper.outputInt(o.highestAvailableOffset, out);
        StdHelper.outputInt(o.futureAvailableOffset, out);
        StdHelper.outputString("", out);
    }

    private static void outputFile(String f, PrintStream out) throws Exception {
        // A listed file is sent as a partition with offsets 0, 1 and 1.
        outputPartition(new Extractor.Partition(f, 0, 1), out);
    }

    /**
     * The field order must match what the host writes: connection string, config, credentials,
     * cookie bytes, one discarded long, handle, sync id, then the commit flag.
     */
    private static void readListFilesHeader(PartitionInfo bpi) throws Exception {
        bpi.setConnectionString(StdHelper.readString());
        bpi.setConfig(StdHelper.readString());
        bpi.setCredentials(StdHelper.readString());

        bpi.setCookie(StdHelper.readBytes());

        StdHelper.discardLong();

        bpi.setHandle(StdHelper.readString());

        bpi.setSyncId(StdHelper.readInt());

        // WillCommitMetadata
        bpi.m_willCommitMetadata = StdHelper.readInt() != 0;
    }

    private static void readExtractFileHeader(PartitionInfo bpi) throws Exception {
        readListFilesHeader(bpi);
        // An extract request is a listing header followed by the file name, the start and end
        // offsets, and one more string that is discarded.
        bpi.setFileName(StdHelper.readString());

        bpi.startOffset = StdHelper.readInt();
        bpi.endOffset = StdHelper.readInt();

        StdHelper.discardString();
    }

    /**
     * A command is one type byte. A chunk command adds a 64-bit offset and a 64-bit size.
     */
    private static class ChunkCommand {
        private static final byte SizeCommand = 0;
        private static final byte ChunkCommand = 1;
        private static final byte GetAllCommand = 2;
        private static final byte ExitCommand = 3;

        byte type;
        int chunk_offset;
        int chunk_size;

        void read(LittleEndianDataInputStream in) throws Exception{
            type = in.readByte();
            // Asserts only run with assertions enabled. Otherwise an unknown type matches no case
            // of the switch and the serving loop keeps reading commands.
            assert(type == SizeCommand || type == ChunkCommand || type == GetAllCommand || type == ExitCommand);

            // For other command types, chunk_offset and chunk_size keep the values from the
            // previous chunk command.
            if(type == ChunkCommand) {
                long chunk_offset_long = in.readLong();
                assert (chunk_offset_long >= 0 && chunk_offset_long <= Integer.MAX_VALUE);

                long chunk_size_long = in.readLong();
                assert (chunk_size_long >= 0 && chunk_size_long <= Integer.MAX_VALUE);

                chunk_offset = (int) chunk_offset_long;
                chunk_size = (int) chunk_size_long;
            }
        }
    }

    private class ConfigHolder {
        String extractor_class;
    }
}
