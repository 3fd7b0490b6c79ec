/*
 * Runs one extractor process for a peer. It parses the arguments, can raise the log level, and can
 * tee stderr, stdin and stdout into files in the log folder. It then builds the extractor class
 * named on the command line and runs either the data protocol or the listing protocol. The process
 * exits with 0 after a normal end or end of input, and with 1 after any other exception.
 */
package com.alnetro.extractor.impl;

import com.alnetro.extractor.exposed.Extractor;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point that a pipeline peer starts: answers request frames from stdin on the real stdout,
 * logs to stderr.
 */
public class ExtractorDriver {
    private static Logger LOGGER;

    public static void main(String[] args) throws Exception {
        CommandLineArgs cla = new CommandLineArgs(args);
        if (cla.getDebugLogging()) {
            // Set before the first logger is created below, since the simple logger reads its
            // levels when it starts.
            System.setProperty("org.slf4j.simpleLogger.log.com.alnetro", "debug");
        }
        if (cla.getSaveLogs()) {
            // Autoflush keeps the saved log in step with the console.
            System.setErr(new PrintStream(new TeeOutputStream(System.err, save(cla, "log")), true));
        }
        if (cla.getSaveStreams()) {
            // The true flag closes the saved stdin file when stdin is closed.
            System.setIn(new TeeInputStream(System.in, save(cla, "stdin"), true));
            System.setOut(new PrintStream(new TeeOutputStream(System.out, save(cla, "stdout"))));
        }
        // Created only after the stream redirects, so log output goes to the teed stderr.
        LOGGER = LoggerFactory.getLogger(ExtractorDriver.class);

        LOGGER.debug("Starting {} for {}", cla.getInterfaceName(), cla.isGetData() ? "data" : "metadata");
        // The extractor class needs a public no-argument constructor; try-with-resources closes
        // the extractor before the exit.
        try (Extractor extractor = (Extractor) Class.forName(cla.getInterfaceName()).getDeclaredConstructor().newInstance()) {
            if (cla.isGetData()) {
                Protocol.runExtractFileProtocol(extractor, cla);
            } else {
                Protocol.runListPartitionsProtocol(extractor, cla);
            }
        } catch (InterruptedException e) {
            LOGGER.info("Hit EOF. Exiting.");
        } catch (Exception e) {
            LOGGER.error("Extractor failed", e);
            System.exit(1);
        }
        // Flushed here because System.exit does not flush the PrintStream.
        System.out.flush();
        System.exit(0);
    }

    private static FileOutputStream save(CommandLineArgs cla, String kind) throws Exception {
        // For log folder "/tmp", instance "7" and kind "log", the file is /tmp/extractor-7.log.
        return new FileOutputStream(Paths.get(cla.getLogDir(), "extractor-" + cla.getInstanceId() + "." + kind).toFile());
    }

    /**
     * Reports a fatal error on stderr and ends the process with status 1.
     */
    public static void exitOnError(String format, Object... args) {
        LoggerFactory.getLogger(ExtractorDriver.class).error(String.format(format, args));
        System.exit(1);
    }
}
