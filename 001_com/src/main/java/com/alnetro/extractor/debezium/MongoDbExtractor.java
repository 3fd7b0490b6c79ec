/*
 * Streams MongoDB changes through Debezium and turns each change record into an Avro record
 * holding the document key and body as raw BSON, plus a delete flag. Signals are sent by inserting
 * a document into the configured signal collection over a client pinned to the primary; that
 * client is built lazily and rebuilt on retry. Sync signals read back from the stream add their id
 * to the current batch when they name the ingested table. The connector settings fix the Debezium
 * connector class and capture mode, and fill in defaults only for keys not already set.
 */
package com.alnetro.extractor.debezium;

import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.hdfs.PartitionInfo;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoNotPrimaryException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import io.debezium.config.Configuration;
import io.debezium.connector.mongodb.MongoUtilAccess;
import io.debezium.function.Callable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.ByteBuf;
import org.bson.Document;
import org.bson.RawBsonDocument;

public class MongoDbExtractor extends DebeziumExtractor {
    /**
     * Retries after the first attempt: a signal insert starts with 5 and counts down to 0, so up
     * to six attempts are made before the error is rethrown.
     */
    private static final int INSERT_RETRIES = 5;

    /**
     * The qualified collection name splits on its first dot only, so "db.coll.x" gives database
     * "db" and collection "coll.x"; a name without a dot is reported through exitOnError.
     */
    private void insertSignal(String signalPayload, int retriesLeft, boolean doCleanup) {
        String signalQualName = debeziumConfig.getProperty("signal.data.collection");
        String[] splitName = signalQualName.split("\\.", 2);
        if (splitName.length != 2) {
            ExtractorDriver.exitOnError("%s value of %s is not fully-qualified.",
                "signal.data.collection", signalQualName);
        }

        // The client is cached in mPrimaryClient and reused by later signals until a retry closes
        // and clears it.
        if (mPrimaryClient == null) {
            String hostsVal = debeziumConfig.getProperty("mongodb.hosts");
            List<ServerAddress> seedHosts = MongoUtilAccess.parseAddresses(hostsVal);
            boolean isAutoDiscover = debeziumConfig.getProperty("mongodb.members.auto.discover").equals("true");
            boolean isSSL = debeziumConfig.getProperty("mongodb.ssl.enabled").equals("true");

            MongoCredential creds = MongoCredential.createCredential(
              debeziumConfig.getProperty("mongodb.user"),
              debeziumConfig.getProperty("mongodb.authsource"),
              debeziumConfig.getProperty("mongodb.password").toCharArray());

            MongoClientSettings.Builder connBuilder = MongoClientSettings.builder()
              .applyToClusterSettings(clusterBuilder -> clusterBuilder.hosts(seedHosts))
              .credential(creds)
              .applyToSslSettings(sslBuilder -> sslBuilder.enabled(isSSL));

            // With auto-discovery on, a short-lived client on the seed hosts finds the primary,
            // and the kept client is then pinned to that single address; try-with-resources closes
            // the discovery client.
            if (isAutoDiscover) {
                LOGGER.info("Auto-discovery is enabled, selecting primary host...");
                try (MongoClient discClient = MongoClients.create(connBuilder.build())) {
                    ServerAddress primaryAddress = MongoUtilAccess.getPrimaryAddress(discClient);
                    LOGGER.info("Discovered primary address: {}", primaryAddress);
                    connBuilder.applyToClusterSettings(clusterBuilder -> clusterBuilder.hosts(Collections.singletonList(primaryAddress)));
                }
            } else {
                // Without auto-discovery, the first seed host is taken as the primary.
                LOGGER.info("Using primary address: {}", seedHosts.get(0));
                connBuilder.applyToClusterSettings(clusterBuilder -> clusterBuilder.hosts(Collections.singletonList(seedHosts.get(0))));
            }

            mPrimaryClient = MongoClients.create(connBuilder.build());
        }

        // drop the client so the next attempt reconnects to the primary
        Callable retryFn = () -> {
            mPrimaryClient.close();
            mPrimaryClient = null;
            // Each retry passes doCleanup again, so a retried cleanup deletes the collection's
            // documents again before inserting.
            insertSignal(signalPayload, retriesLeft - 1, doCleanup);
        };
        try {
            MongoDatabase ssDb = mPrimaryClient.getDatabase(splitName[0]);
            MongoCollection<Document> signalsColl = ssDb.getCollection(splitName[1]);

            // The empty filter matches every document, so the collection holds only the new signal
            // after the insert.
            if (doCleanup) {
                signalsColl.deleteMany(Document.parse("{}"));
            }
            // Document.parse accepts the relaxed JSON the signal builders produce, with unquoted
            // keys such as type and data.
            signalsColl.insertOne(Document.parse(signalPayload));
        } catch (MongoNotPrimaryException e) {
            LOGGER.error("Non-primary connection detected, retry...", e);
            // When retriesLeft has reached zero, the original exception propagates instead of
            // another attempt.
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        } catch (MongoTimeoutException e) {
            LOGGER.error("Timed out. Primary node may be down, retry...", e);
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        }
    }

    /**
     * Lazily created connection to the primary, shared by every insertSignal call on this
     * extractor.
     */
    private MongoClient mPrimaryClient = null;

    public MongoDbExtractor() throws Exception { }

    protected Object getPrintable(SourceRecord record) {
        // The conversion runs inside toString, so the BSON work happens only if the object is
        // actually formatted, for example when logged.
        return new Object() {
            @Override
            public String toString() {
                Struct v = (Struct)record.value();
                char op = v.getString("op").charAt(0);
                // A delete carries no body, so it prints as an empty document.
                byte[] rowBson = op == 'd' ? getEmptyBsonBytes() : toBson(v.getString("after"));
                RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBson);
                return String.format("%s | %c | %s | %s", record.topic(), op, rawBsonDocument, record.key());
            }
        };
    }

    protected GenericRecord generateAvroRecord(Schema s, SourceRecord r) {
        Struct v = (Struct)r.value();
        boolean isDelete = v.getString("op").charAt(0) == 'd';
        // Deletes store the 5-byte empty BSON document in _more, so that column is never empty of
        // bytes.
        byte[] rowBson = isDelete ? getEmptyBsonBytes() : toBson(v.getString("after"));

        Schema payloadSchema = s.getField("payload").schema();
        // The key's id string is spliced into JSON as the _id value; an id of "42" gives {"_id":
        // 42}.
        byte[] rowKey = toBson("{\"_id\": " + ((Struct)r.key()).getString("id") + "}");

        GenericRecord payloadRecord = new GenericData.Record(payloadSchema);
        payloadRecord.put("_id", ByteBuffer.wrap(rowKey));
        payloadRecord.put("_more", ByteBuffer.wrap(rowBson));

        GenericRecord avroRecord = new GenericData.Record(s);
        avroRecord.put("payload", payloadRecord);
        // The operation column is 1 for a delete and 0 for every other operation.
        avroRecord.put("__operation", isDelete ? 1 : 0);
        return avroRecord;
    }

    /**
     * The connector writes documents and keys as extended JSON; the Avro columns and the signal
     * handling take BSON.
     */
    private static byte[] toBson(String json) {
        // remaining() is the byte length of the parsed document, so the whole encoding is copied
        // out.
        ByteBuf buf = RawBsonDocument.parse(json).getByteBuffer();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Builds the encoding of an empty BSON document: a little-endian int32 total length of 5 in
     * bytes 0 to 3, then the terminating zero in byte 4.
     */
    private byte[] getEmptyBsonBytes() {
        byte[] bytes = new byte[5];
        bytes[0] = 5;
        for (int i = 1; i < bytes.length; ++i) {
            bytes[i] = 0;
        }
        return bytes;
    }

    /**
     * The wrapper record "change" has __operation (int, default 0) and payload, a "row" record of
     * two byte fields. Properties on it mark _id as the primary key and give both columns a BSON
     * column type.
     */
    protected Schema generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema keySchema) {
        ArrayList<Schema.Field> payloadFields = new ArrayList<>();
        payloadFields.add(new Schema.Field("_id", Schema.create(Schema.Type.BYTES), null, null));
        payloadFields.add(new Schema.Field("_more", Schema.create(Schema.Type.BYTES), null, null));
        Schema payloadSchema = Schema.createRecord("row", null, null, false, payloadFields);

        ArrayList<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field("__operation", Schema.create(Schema.Type.INT), null, 0));
        fields.add(new Schema.Field("payload", payloadSchema, null, null));
        Schema wrapperSchema = Schema.createRecord("change", null, null, false, fields);

        List<String> keyCols = new ArrayList<>();
        keyCols.add("_id");
        wrapperSchema.addProp("singlestore_primary_key", keyCols);
        wrapperSchema.addProp("singlestore_column_types", "`_id` BSON NOT NULL, `_more` BSON NOT NULL COMMENT 'KAI_MORE'");
        wrapperSchema.addProp("singlestore_table_options", "");
        return wrapperSchema;
    }

    protected Schema generateAvroSchema(SourceRecord record) {
        return generateAvroSchemaImpl(record.keySchema());
    }

    /**
     * Infer-only schemas come from the same builder, given a plain string key schema since no
     * record is at hand.
     */
    protected Schema generateInferOnlyAvroSchema(String tableName) {
        return generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema.STRING_SCHEMA);
    }

    /**
     * Only updates are ever ignored, and only when they carry no after document; creates, reads
     * and deletes always pass.
     */
    protected boolean isIgnored(SourceRecord r) {
        Struct v = (Struct)r.value();
        boolean isUpdate = v.getString("op").charAt(0) == 'u';
        if (isUpdate) {
            return v.getString("after") == null;
        }
        return false;
    }

    protected void sendSyncSignalImpl(String syncId, String tableName, boolean doCleanup) throws Exception {
        // With syncId "s1" and table "t", this yields {type: "singlestore-sync", data: "t", id:
        // "s1"}, which handleSignal later reads back field by field.
        String sig = String.format("{type: \"%s\", data: \"%s\", id: \"%s\"}", "singlestore-sync", tableName, syncId);
        LOGGER.debug("SIGNAL send {}", sig);
        insertSignal(sig, INSERT_RETRIES, doCleanup);
    }

    protected void sendSnapshotSignalImpl(String table, String type) throws Exception {
        // The data field is itself a JSON string, so its quotes are escaped twice. Table "db.c"
        // with type T gives data "{\"data-collections\":[\"db.c\"], \"type\":\"T\"}".
        String sig = String.format("{type: \"%s\", data: \"{\\\"data-collections\\\":[\\\"%s\\\"], \\\"type\\\":\\\"%s\\\"}\"}", "execute-snapshot", table, type);
        LOGGER.debug("SIGNAL send {}", sig);
        insertSignal(sig, INSERT_RETRIES, false);
    }

    /**
     * The signal document arrives as extended JSON in the after field and is reread as BSON, so
     * its type, data and id fields can be read.
     */
    protected void handleSignal(Struct recordValue, Batch batch) {
        byte[] rowBytes = toBson(recordValue.getString("after"));
        RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBytes);
        String type = rawBsonDocument.getString("type").getValue();
        if (type.equals("singlestore-sync")) {
            String table = rawBsonDocument.getString("data").getValue();
            String syncId = rawBsonDocument.getString("id").getValue();
            // A sync id is added only when the signal names the table this extractor ingests; any
            // other table is logged and dropped.
            if (table.equals(ingestTable)) {
                batch.syncIds.add(syncId);
            } else {
                LOGGER.warn("Sync signal for wrong table: {}", table);
            }
        } else {
            LOGGER.warn("Unknown signal: {}", recordValue);
        }
    }

    /**
     * Nothing is added to the cookie stream for this source.
     */
    protected void serializeAdditionalCookieData(ByteArrayOutputStream stream) {
        return;
    }

    /**
     * Writes nothing to the stream.
     */
    protected void populateEmptyLSN(OutputStream out) {
        return;
    }

    /**
     * Blocks until the event listener has received its first table list.
     */
    protected List<String> getKnownTables() throws InterruptedException {
        DebeziumEventListener listener = getEventListener();
        listener.waitKnownTableList();
        return listener.getKnownTables();
    }

    /**
     * Config keys this extractor accepts, returned unchanged by allowedConfigNames; the set is
     * static and shared by all instances.
     */
    static HashSet<String> allowedConfigs = new HashSet<>(Arrays.asList(
        "signal.data.collection",
        "mongodb.hosts",
        "mongodb.user",
        "mongodb.password",
        "mongodb.ssl.enabled",
        "mongodb.authsource",
        "mongodb.members.auto.discover",
        "database.include.list",
        "database.exclude.list",
        "collection.include.list",
        "collection.exclude.list",
        "max.queue.size",
        "max.batch.size",
        "poll.interval.ms",
        "snapshot.mode"
    ));

    /**
     * Extends the superclass set with the two collection filter keys, and returns that same set
     * object.
     */
    protected HashSet<String> getNonInferIgnoreList() {
        HashSet<String> common = super.getNonInferIgnoreList();
        common.add("collection.include.list");
        common.add("collection.exclude.list");
        return common;
    }

    protected HashSet<String> allowedConfigNames() {
        return allowedConfigs;
    }

    @Override
    protected String keyCollectionIncludeList() {
        return "collection.include.list";
    }

    @Override
    protected Configuration.Builder addConnectorConfig(Configuration.Builder builder, PartitionInfo pi) {
        return builder
            .with("connector.class", "io.debezium.connector.mongodb.MongoDbConnector")
            .with("mongodb.name", "singlestore")
            .with("capture.mode", "change_streams_update_full")
            .with("key.converter.schemas.enable", "false")
            .with("value.converter.schemas.enable", "false")
            .withDefault("snapshot.mode", "initial")
            .withDefault("mongodb.members.auto.discover", "true")
            .withDefault("mongodb.authsource", "admin")
            .withDefault("tasks.max", 4)
            .withDefault("mongodb.ssl.enabled", "false");
    }
}
