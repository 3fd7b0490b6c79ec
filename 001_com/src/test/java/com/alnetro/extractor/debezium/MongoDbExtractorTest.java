/*
 * Tests MongoDbExtractor against a local MongoDB server. Most tests run the extractor process
 * through Peer with scripted request frames and check the answers; the last two call the extractor
 * directly. One server and one client are shared by all tests, and each test works in its own
 * database so no test sees another's data. The tests cover batch capture and resume from a cookie,
 * rejection of unknown config names, infer listing, the incremental snapshot signal, listener
 * state, signal filtering and the ignore rule.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.extractor.impl.Peer;
import com.alnetro.hdfs.PartitionInfo;
import com.alnetro.stubs.MongoStandIn;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoDbExtractorTest {
    static MongoServer server;
    static MongoClient client;
    static String hosts;

    @BeforeAll
    static void start() {
        // Port 0 lets the server choose a free port; hosts is built from the port it actually
        // bound.
        server = MongoStandIn.start("127.0.0.1", 0, "user", "secret");
        hosts = "127.0.0.1:" + server.getLocalAddress().getPort();
        client = MongoClients.create(MongoClientSettings.builder()
            .applyToClusterSettings(c -> c.hosts(List.of(new ServerAddress(hosts))))
            .credential(MongoCredential.createCredential("user", "admin", "secret".toCharArray())).build());
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdown();
    }

    /**
     * more is spliced in before the closing brace, so it must start with a comma, for example ",
     * \"snapshot.mode\": \"never\"".
     */
    static String config(String db, String more) {
        return "{\"mongodb.hosts\": \"rs0/" + hosts + "\", \"mongodb.user\": \"user\", \"mongodb.password\": \"secret\", "
            + "\"signal.data.collection\": \"" + db + ".signals\"" + more + "}";
    }

    /**
     * "db1.c1" becomes database db1, collection c1.
     */
    static MongoCollection<Document> collection(String name) {
        String[] names = name.split("\\.");
        return client.getDatabase(names[0]).getCollection(names[1]);
    }

    /**
     * Runs one metadata request, then one data request, for the table; answers the cookie and the
     * data rows.
     */
    static List<GenericRecord> batch(String table, String config, byte[] cookie, int rows, ByteArrayOutputStream cookieOut)
        throws Exception {
        // The same config and cookie go to both the listing request and the data request for the
        // table.
        Peer peer = new Peer().num(0).header("", config, cookie, table, 1).extract("", config, cookie, table, table)
            .run("--get-data", "--extractor-interface-class", MongoDbExtractor.class.getName());
        // The expected partition line contains rows twice; peer.err is shown when the assertion
        // fails.
        assertEquals("1 " + table + " 0 " + rows + " " + rows, peer.readPartition(), peer.err);
        assertEquals(3, peer.readNum());
        // The returned cookie is captured so that a later call can resume from it.
        cookieOut.write(peer.readBytes());
        assertEquals(2, peer.readNum());
        assertEquals(255, peer.readNum());
        return avro(peer);
    }

    static List<GenericRecord> avro(Peer peer) throws Exception {
        peer.answer.skipNBytes(17);
        ByteArrayOutputStream avro = new ByteArrayOutputStream();
        // Chunks are appended while their tag is 6; the bytes joined together are then read as one
        // Avro container.
        while (peer.readNum() == 6) {
            avro.write(peer.readBytes());
        }
        List<GenericRecord> records = new ArrayList<>();
        new DataFileStream<>(new ByteArrayInputStream(avro.toByteArray()), new GenericDatumReader<GenericRecord>())
            .forEach(records::add);
        return records;
    }

    static Document bson(GenericRecord record, String column) {
        // The column holds raw BSON bytes inside the payload record and is parsed back into a
        // Document so it can be compared.
        ByteBuffer bytes = (ByteBuffer) ((GenericRecord) record.get("payload")).get(column);
        return Document.parse(new RawBsonDocument(bytes.array()).toJson());
    }

    @Test
    void capturesABatchThenResumesFromItsCookie() throws Exception {
        collection("db1.c1").insertMany(List.of(new Document("_id", 1).append("a", "x"), new Document("_id", 2).append("a", "y")));
        ByteArrayOutputStream cookie = new ByteArrayOutputStream();
        // Starting from an empty cookie, both inserted documents arrive with operation 0: _id
        // holds only the key, and _more holds the whole document.
        List<GenericRecord> first = batch("db1.c1", config("db1", ""), new byte[0], 2, cookie);
        assertEquals(2, first.size());
        assertEquals(0, first.get(0).get("__operation"));
        assertEquals(new Document("_id", 1), bson(first.get(0), "_id"));
        assertEquals(new Document("_id", 2).append("a", "y"), bson(first.get(1), "_more"));

        // Only these two changes come after the first cookie, so the second batch holds exactly
        // two rows: the update as operation 0 with the new document, and the delete as 1 with an
        // empty _more.
        collection("db1.c1").updateOne(new Document("_id", 1), new Document("$set", new Document("a", "z")));
        collection("db1.c1").deleteOne(new Document("_id", 2));
        List<GenericRecord> second = batch("db1.c1", config("db1", ""), cookie.toByteArray(), 2, new ByteArrayOutputStream());
        assertEquals(0, second.get(0).get("__operation"));
        assertEquals(new Document("_id", 1).append("a", "z"), bson(second.get(0), "_more"));
        assertEquals(1, second.get(1).get("__operation"));
        assertEquals(new Document("_id", 2), bson(second.get(1), "_id"));
        assertEquals(new Document(), bson(second.get(1), "_more"));
    }

    @Test
    void unknownConfigNameEndsTheProcess() throws Exception {
        // "bogus.name" is not an allowed config name, so the process ends with status 1 before any
        // answer.
        Peer peer = new Peer().num(0).header("", config("db0", ", \"bogus.name\": 1"), new byte[0], "db0.c1", 1)
            .run("--get-data", "--extractor-interface-class", MongoDbExtractor.class.getName());
        assertEquals(1, peer.exit);
        assertTrue(peer.err.contains("Unknown config name bogus.name"), peer.err);
    }

    @Test
    void inferListsKnownCollectionsWithTheirSchema() throws Exception {
        collection("db3.c1").insertOne(new Document("_id", 1));
        collection("db3.c2").insertOne(new Document("_id", 1));
        // The include list limits the known collections to db3.
        String config = config("db3", ", \"database.include.list\": \"db3\"");
        Peer peer = new Peer().num(2).header("", config, new byte[0], "db3.c1", 1).extract("", config, new byte[0], "db3.c1", "db3.c2")
            .run("--get-data", "--extractor-interface-class", MongoDbExtractor.class.getName());
        // Infer lists each collection as a partition with no rows.
        assertEquals("1 db3.c1 0 0 0", peer.readPartition());
        assertEquals("1 db3.c2 0 0 0", peer.readPartition());
        assertEquals(3, peer.readNum());
        // No record was taken, so the cookie comes back empty.
        assertEquals(0, peer.readBytes().length);
        assertEquals(2, peer.readNum());
        assertEquals(255, peer.readNum());
        assertTrue(avro(peer).isEmpty());
    }

    @Test
    void requestWithoutSnapshotAsksForAnIncrementalOne() throws Exception {
        collection("db4.c1").insertOne(new Document("_id", 1));
        // The cursor is opened before the run, so signals inserted during the run can be read
        // afterwards.
        MongoChangeStreamCursor<ChangeStreamDocument<Document>> signals = collection("db4.signals").watch().cursor();
        Peer peer = new Peer().num(0).header("", config("db4", ", \"snapshot.mode\": \"never\""), new byte[0], "db4.c1", 1)
            .run("--get-data", "--extractor-interface-class", MongoDbExtractor.class.getName());
        assertEquals(0, peer.exit, peer.err);
        List<String> sent = new ArrayList<>();
        // tryNext returns null once no events remain, so the loop drains without blocking; events
        // with no full document are skipped.
        for (ChangeStreamDocument<Document> e = signals.tryNext(); e != null; e = signals.tryNext()) {
            if (e.getFullDocument() != null) {
                sent.add(e.getFullDocument().getString("type") + " " + e.getFullDocument().getString("data"));
            }
        }
        // An empty cookie combined with snapshot mode "never" must have produced the incremental
        // snapshot signal for db4.c1.
        assertTrue(sent.contains("execute-snapshot {\"data-collections\":[\"db4.c1\"], \"type\":\"incremental\"}"), sent.toString());
    }

    @Test
    void listenerIsFedByTheRunningConnector() throws Exception {
        collection("db5.c1").insertOne(new Document("_id", 1));
        PartitionInfo pi = new PartitionInfo();
        pi.setConfig(config("db5", ""));
        pi.setCookie(new byte[0]);
        pi.setHandle("db5.c1");
        try (MongoDbExtractor extractor = new MongoDbExtractor()) {
            // The listing request starts the engine and returns only after the sync signal comes
            // back, so the listener is already past its ready latch.
            extractor.makeListPartitionsIterator(pi);
            DebeziumEventListener listener = extractor.getEventListener();
            assertEquals(0, listener.readyToSendSignal.getCount());
            assertTrue(extractor.getKnownTables().contains("db5.c1"));
            // Polls for up to 50 × 100 ms, that is 5 seconds, for the snapshot to finish.
            for (int i = 0; i < 50 && listener.snapshotRunning.get(); ++i) {
                Thread.sleep(100);
            }
            assertFalse(listener.snapshotRunning.get());
        }
    }

    static Struct value(String op, String after) {
        // Builds only the op and after fields, which handleSignal and isIgnored read.
        Schema schema = SchemaBuilder.struct().field("op", Schema.STRING_SCHEMA).field("after", Schema.OPTIONAL_STRING_SCHEMA).build();
        return new Struct(schema).put("op", op).put("after", after);
    }

    @Test
    void signalsGoThroughThePinnedClientAndOnlyTheIngestTablesCount() throws Exception {
        MongoDbExtractor extractor = new MongoDbExtractor();
        // The fields are set directly, so no engine is started; the connection settings take the
        // place of what start would derive.
        extractor.ingestTable = "db6.c1";
        extractor.debeziumConfig = new Properties();
        extractor.debeziumConfig.putAll(Map.of("signal.data.collection", "db6.signals", "mongodb.hosts", hosts,
            "mongodb.members.auto.discover", "false", "mongodb.ssl.enabled", "false", "mongodb.user", "user",
            "mongodb.authsource", "admin", "mongodb.password", "secret"));
        // Two sync signals go to different tables. Only "8" names the ingest table db6.c1, so it
        // is the only id in the batch.
        extractor.sendSyncSignalImpl("7", "db6.other", false);
        extractor.sendSyncSignalImpl("8", "db6.c1", false);
        DebeziumExtractor.Batch batch = new DebeziumExtractor.Batch();
        for (Document signal : collection("db6.signals").find()) {
            extractor.handleSignal(value("c", signal.toJson()), batch);
        }
        assertEquals(Set.of("8"), batch.syncIds);

        // an update without an after image is dropped, a delete is kept
        assertTrue(extractor.isIgnored(new SourceRecord(null, null, "t", null, value("u", null))));
        assertFalse(extractor.isIgnored(new SourceRecord(null, null, "t", null, value("d", null))));
    }
}
