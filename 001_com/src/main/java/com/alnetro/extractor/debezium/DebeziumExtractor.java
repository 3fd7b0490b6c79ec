/*
 * Captures change records through an embedded Debezium engine and returns them as Avro containers
 * to the extractor protocol. The first request runs start, which builds the engine configuration
 * from the request's JSON, seeds a temporary offset file with the cookie, and runs the engine and
 * a metrics feed on a two-thread pool. The engine thread pushes every record into a blocking
 * queue, and collect drains that queue until the subclass's handleSignal reports the requested
 * sync id. extractFile writes the collected batch as Avro, and getCookie turns the last record's
 * offsets back into the offset file form. Subclasses supply signal sending, record filtering and
 * the Avro schema and record mapping.
 */
package com.alnetro.extractor.debezium;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.hdfs.PartitionInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.config.Configuration;
import io.debezium.embedded.EmbeddedEngine;
import io.debezium.pipeline.ConnectorMetricsFeed;
import io.debezium.pipeline.GlobalEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.storage.FileOffsetBackingStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Change data capture through an embedded Debezium engine. The engine starts on the first request
 * and runs for the life of the process. A listing request with command id 0 sends a sync signal
 * and collects the change records up to its return as one batch; any other command id is an infer
 * request that lists the known tables. A data request returns the batch (after infer: no records,
 * the table's schema) as an Avro container.
 */
public abstract class DebeziumExtractor implements Extractor {
    protected static final Logger LOGGER = LoggerFactory.getLogger(DebeziumExtractor.class);
    /**
     * Used both as the engine name and as the first element of every offset key in the cookie. The
     * two must match, or the engine would not find its offsets when it reads the file back.
     */
    private static final String ENGINE_NAME = "extractor";

    /**
     * Change records gathered by one collect call, plus every sync id that handleSignal has seen
     * so far; collect stops once its own id is in syncIds.
     */
    protected static class Batch {
        final List<SourceRecord> records = new ArrayList<>();
        final Set<String> syncIds = new HashSet<>();
    }

    /**
     * Set once in start and read by collect and by subclasses, for example to find the signal
     * collection or the snapshot mode.
     */
    protected Properties debeziumConfig;
    /**
     * Taken from the handle of the first request only, because start returns early on later calls.
     */
    protected String ingestTable;

    /**
     * Registered globally in start; collect waits on its readyToSendSignal latch before it sends
     * any signal.
     */
    private final DebeziumEventListener eventListener = new DebeziumEventListener();
    /**
     * Unbounded: the engine thread adds to it and collect takes from it, blocking while it is
     * empty.
     */
    private final BlockingQueue<SourceRecord> records = new LinkedBlockingQueue<>();
    /**
     * Two threads: one for the engine and one for the metrics feed.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private EmbeddedEngine engine;
    private boolean infer;
    /**
     * Filled by a listing request and consumed, then cleared, by extractFile.
     */
    private Batch batch;
    /**
     * Updated for every record taken, including signals and records with a null value, so the
     * cookie points past everything already read from the queue.
     */
    private SourceRecord lastRecord;

    protected abstract Object getPrintable(SourceRecord record);

    protected abstract GenericRecord generateAvroRecord(Schema s, SourceRecord r);

    protected abstract Schema generateAvroSchema(SourceRecord record);

    protected abstract Schema generateInferOnlyAvroSchema(String tableName);

    protected abstract boolean isIgnored(SourceRecord r);

    protected abstract void sendSyncSignalImpl(String syncId, String tableName, boolean doCleanup) throws Exception;

    protected abstract void sendSnapshotSignalImpl(String table, String type) throws Exception;

    /**
     * Must add the signal's sync id to batch.syncIds when it applies; otherwise the loop in
     * collect never ends.
     */
    protected abstract void handleSignal(Struct recordValue, Batch batch);

    protected abstract void serializeAdditionalCookieData(ByteArrayOutputStream stream);

    /**
     * Writes the cookie body when no record has been taken yet, for example after an infer
     * request.
     */
    protected abstract void populateEmptyLSN(OutputStream out);

    protected abstract List<String> getKnownTables() throws InterruptedException;

    /**
     * Any name in the request's config or credentials that is not in this set ends the process.
     */
    protected abstract HashSet<String> allowedConfigNames();

    /**
     * Name of the setting that receives the ingest table together with the signal collection on
     * non-infer requests.
     */
    protected abstract String keyCollectionIncludeList();

    protected abstract Configuration.Builder addConnectorConfig(Configuration.Builder builder, PartitionInfo pi);

    /**
     * Config names dropped on non-infer requests; by default none are dropped.
     */
    protected HashSet<String> getNonInferIgnoreList() {
        return new HashSet<>();
    }

    protected DebeziumEventListener getEventListener() {
        return eventListener;
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) {
        return null;
    }

    @Override
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo bpi) throws Exception {
        // This decides infer for each listing request, but start reads it only on the first call,
        // when the engine is built.
        infer = bpi.commandId != 0;
        start(bpi);
        List<Partition> partitions = new ArrayList<>();
        if (infer) {
            // Each known table becomes a partition with no records.
            for (String table : getKnownTables()) {
                partitions.add(new Partition(table, 0, 0));
            }
        } else {
            batch = collect(bpi);
            // The batch size becomes the partition's end, for example 2 for two captured changes.
            partitions.add(new Partition(ingestTable, 0, batch.records.size()));
        }
        return partitions;
    }

    @Override
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        // A data request that arrives with no pending batch, either first or after an earlier
        // batch was consumed, starts the engine if needed and collects a fresh batch itself.
        if (batch == null && !infer) {
            start(bpi);
            batch = collect(bpi);
        }
        List<SourceRecord> rows = infer ? List.of() : batch.records;
        // An empty batch gets the infer-only schema of the requested name. Otherwise the first
        // record's schema is used for every record in the batch.
        Schema schema = rows.isEmpty() ? generateInferOnlyAvroSchema(bpi.getFileName()) : generateAvroSchema(rows.get(0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            writer.create(schema, out);
            for (SourceRecord r : rows) {
                writer.append(generateAvroRecord(schema, r));
            }
        }
        // Cleared so that the next data request collects new changes instead of resending these.
        batch = null;
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * The connector offsets of the last record taken, in the offset file format the engine reads
     * back when it starts from this cookie.
     */
    @Override
    public byte[] getCookie() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No record has been taken since the process started.
        if (lastRecord == null) {
            populateEmptyLSN(out);
        } else {
            // The key is the JSON of the list [engine name, source partition]; the value is the
            // source offset, written with schemas disabled.
            JsonConverter keys = new JsonConverter();
            keys.configure(Map.of(), true);
            JsonConverter values = new JsonConverter();
            values.configure(Map.of("schemas.enable", false), false);
            HashMap<byte[], byte[]> offsets = new HashMap<>();
            offsets.put(keys.fromConnectData(ENGINE_NAME, null, Arrays.asList(ENGINE_NAME, lastRecord.sourcePartition())),
                values.fromConnectData(ENGINE_NAME, null, lastRecord.sourceOffset()));
            // The map is Java-serialized, and start writes the cookie bytes to the offset file
            // unchanged.
            try (ObjectOutputStream os = new ObjectOutputStream(out)) {
                os.writeObject(offsets);
            }
        }
        // Subclass data is appended after the offsets, or after the empty placeholder.
        serializeAdditionalCookieData(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // The engine is null when no request ever started it.
        if (engine != null) {
            engine.stop();
        }
        // Interrupts both the engine thread and the metrics thread.
        executor.shutdownNow();
    }

    private void start(PartitionInfo bpi) throws Exception {
        // Later requests reuse the running engine, together with its configuration, its ingest
        // table and the infer choice made on the first call.
        if (engine != null) {
            return;
        }
        ingestTable = bpi.getHandle();
        Configuration.Builder builder = Configuration.create();
        // Infer requests keep every name; other requests drop the subclass's ignore list.
        HashSet<String> ignored = infer ? new HashSet<>() : getNonInferIgnoreList();
        // Config is read before credentials, so a name that appears in both takes the credentials
        // value.
        for (String json : Arrays.asList(bpi.getConfig(), bpi.getCredentials())) {
            if (json == null || json.isEmpty()) {
                continue;
            }
            // Each JSON must be a flat object; every value is passed on as its toString form.
            Map<String, Object> names = new ObjectMapper().readValue(json, Map.class);
            for (Map.Entry<String, Object> e : names.entrySet()) {
                String name = e.getKey();
                // exitOnError ends the process with status 1, so an unknown name never reaches the
                // engine.
                if (!allowedConfigNames().contains(name)) {
                    ExtractorDriver.exitOnError("Unknown config name %s.", name);
                }
                if (!ignored.contains(name)) {
                    builder.with(name, e.getValue().toString());
                }
            }
        }
        if (!infer) {
            // The signal collection is captured too, so the sync signals come back.
            builder.with(keyCollectionIncludeList(), ingestTable + "," + builder.build().getString("signal.data.collection"));
        }
        // The engine resumes from the cookie through this file. An infer request starts from an
        // empty file, and so has no stored offsets.
        Path offsets = Files.createTempFile("offsets", ".dat");
        offsets.toFile().deleteOnExit();
        Files.write(offsets, infer ? new byte[0] : bpi.getCookie());
        Configuration config = addConnectorConfig(builder, bpi)
            .with("name", ENGINE_NAME)
            .with("offset.storage", FileOffsetBackingStore.class.getName())
            .with("offset.storage.file.filename", offsets.toString())
            .with("offset.flush.interval.ms", 0)
            .build();
        // Kept as Properties so that collect and subclasses can look up any setting the engine
        // received.
        debeziumConfig = config.asProperties();

        // Initialised before the engine is built and run, so the listener receives events from the
        // start.
        GlobalEventListener.init(eventListener);
        engine = EmbeddedEngine.create()
            .using(config)
            .notifying(records::add)
            .using((success, message, error) -> {
                if (!success) {
                    ExtractorDriver.exitOnError("Debezium engine stopped: %s", message);
                }
            })
            .build();
        executor.execute(engine);
        executor.execute(new ConnectorMetricsFeed());
    }

    /**
     * Sends a sync signal and takes the change records until that signal comes back. A first
     * request on a connector that takes no snapshot asks for an incremental one of the ingest table.
     */
    private Batch collect(PartitionInfo bpi) throws Exception {
        // Sent as a decimal string, for example 42 becomes "42", and compared as a string against
        // the ids handleSignal collects.
        String syncId = String.valueOf(bpi.getSyncId());
        // With signal collection "db1.signals", any topic ending in ".db1.signals" is treated as
        // the signal stream.
        String signalTopicEnd = "." + debeziumConfig.getProperty("signal.data.collection");
        // Blocks until the listener reports that the connector can accept signals.
        eventListener.readyToSendSignal.await();
        // An empty cookie marks the first request. With snapshot mode "never" no existing rows
        // would be captured, so an incremental snapshot of the ingest table is requested.
        if (bpi.getCookie().length == 0 && "never".equals(debeziumConfig.getProperty("snapshot.mode"))) {
            sendSnapshotSignalImpl(ingestTable, "incremental");
        }
        sendSyncSignalImpl(syncId, ingestTable, true);

        Batch b = new Batch();
        // Records behind the sync signal stay in the queue for the next collect call.
        while (!b.syncIds.contains(syncId)) {
            SourceRecord r = records.take();
            // Set before the null check, so a record with a null value still moves the cookie
            // forward.
            lastRecord = r;
            Struct value = (Struct) r.value();
            if (value == null) {
                continue;
            }
            if (r.topic().endsWith(signalTopicEnd)) {
                // Only inserts into the signal collection are treated as signals; other operations
                // on it are skipped.
                if (value.getString("op").equals("c")) {
                    handleSignal(value, b);
                }
            } else if (!isIgnored(r)) {
                LOGGER.debug("Record {}", getPrintable(r));
                b.records.add(r);
            }
        }
        return b;
    }
}
