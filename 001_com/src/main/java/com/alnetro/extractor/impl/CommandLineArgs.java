/*
 * Turns command-line flags into settings, with defaults for anything not given. The settings are
 * the extractor interface class, data or metadata mode, batch count, debug and stream-saving
 * switches, log directory and instance id. The constructor tests every argument against each flag.
 * A flag that takes a value reads the argument after it, and the program exits with status 1 when
 * that argument is missing. Exactly one of --get-data and --get-source-metadata must appear,
 * otherwise the process exits with status 1.
 */
package com.alnetro.extractor.impl;

public class CommandLineArgs {
    String m_interfaceName = "com.alnetro.extractor.example.ExampleFSExtractorInterface";
    boolean m_getData = false;
    int m_maxBatches = 256;
    boolean m_debugLogging = false;
    boolean m_saveStreams = false;
    String m_logDir = "/tmp";
    boolean m_saveLogs = false;
    String m_instanceId = "noid";

    String getInterfaceName() {
        return m_interfaceName;
    }

    boolean isGetData() {
        return m_getData;
    }

    int getMaxBatches() {
        return m_maxBatches;
    }

    boolean getDebugLogging() {
        return m_debugLogging;
    }

    boolean getSaveStreams() {
        return m_saveStreams;
    }

    boolean getSaveLogs() {
        // Saving streams also turns on saving logs, so --save-streams alone makes this true.
        return m_saveStreams || m_saveLogs;
    }
    String getLogDir() {
        return m_logDir;
    }
    String getInstanceId()
    {
        return m_instanceId;
    }

    public CommandLineArgs(String[] args) {
        m_interfaceName = "com.alnetro.extractor.example.ExampleFSExtractorInterface";
        m_getData = false;
        // getMetadata is only used for the mode check after the loop.
        boolean getMetadata = false;
        m_maxBatches = 256;

        // Value arguments are not skipped, so a value is also tested as a flag: "--instance
        // --get-data" sets the instance id to "--get-data" and also turns on data mode. A repeated
        // flag keeps its last value.
        for (int i=0; i<args.length; ++i) {
            if (args[i].equals("--get-data")) {
                m_getData = true;
            }
            if (args[i].equals("--debug-logging")) {
                m_debugLogging = true;
            }
            if (args[i].equals("--save-streams")) {
                m_saveStreams = true;
            }

            if (args[i].equals("--get-source-metadata")) {
                getMetadata = true;
            }

            if (args[i].equals("--extractor-interface-class")) {
                if (args.length <= i + 1){
                    System.err.println("Internal error parsing extractor-interface-class");
                    System.exit(1);
                }

                m_interfaceName = args[i+1];
            }

            if (args[i].equals("--max-batches")) {
                if (args.length <= i + 1){
                    System.err.println("Internal error parsing extractor-interface-class");
                    System.exit(1);
                }

                // A value that is not a decimal integer makes parseInt throw
                // NumberFormatException, which ends construction.
                m_maxBatches = Integer.parseInt(args[i+1]);
            }

            if (args[i].equals("--log-dir"))  {
                if (args.length <= i + 1){
                    System.err.println("Internal error parsing log-dir");
                    System.exit(1);
                }

                m_logDir = args[i+1];
                // Giving a log directory also turns on saving logs.
                m_saveLogs = true;
            }

            if (args[i].equals("--instance"))  {
                if (args.length <= i + 1){
                    System.err.println("Internal error parsing instance");
                    System.exit(1);
                }

                m_instanceId = args[i+1];
            }

        }
        // Neither flag gives false == false and both give true == true, and each case leads to the
        // exit.
        if (m_getData == getMetadata) {
            System.err.println("Internal error parsing mode flag");
            System.exit(1);
        }
    }
}
