/*
 * Mutable holder for the fields of one request, filled field by field and handed to an extractor.
 * Most fields sit behind getters and setters; four are public fields.
 */
package com.alnetro.hdfs;

/**
 * One request header as Protocol reads it from stdin.
 */
public class PartitionInfo {
    private String connectionString;
    private String config;
    private String credentials;
    /**
     * DebeziumExtractor writes these bytes into the engine's offset file, and treats a length of
     * zero as the first request.
     */
    private byte[] cookie;
    private String handle;
    /**
     * DebeziumExtractor sends it in the sync signal as a decimal string.
     */
    private long syncId;
    /**
     * Names the file to stream in the folder extractor, or the table whose schema an infer request
     * returns in DebeziumExtractor.
     */
    private String fileName;

    public boolean m_willCommitMetadata;
    /**
     * DebeziumExtractor captures a batch when this is 0 and runs an infer request for any other
     * value.
     */
    public int commandId;
    public long startOffset;
    public long endOffset;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public byte[] getCookie() {
        return cookie;
    }

    public void setCookie(byte[] cookie) {
        this.cookie = cookie;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
