// Stands in for a replica-set document database ("rs0") on loopback: in-memory, cluster-wide change streams, SCRAM.
package com.alnetro.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.CollectionBackedOplog;
import de.bwaldvogel.mongo.oplog.Oplog;
import de.bwaldvogel.mongo.oplog.OplogCursor;
import de.bwaldvogel.mongo.oplog.OplogPosition;
import io.netty.channel.Channel;

/**
 * Answers hello as the only member and always-writable primary of replica set rs0, and checks
 * SCRAM logins against just the one user and password given to start, whereas MongoDB reports the
 * real topology of its set and keeps its users in the admin database.
 */
public class MongoStandIn extends MemoryBackend {

    private final String user;
    private final String password;
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
    private String me;

    private MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static MongoServer start(String host, int port, String user, String password) {
        MongoStandIn backend = new MongoStandIn(user, password);
        MongoServer server = new MongoServer(backend);
        server.enableOplog();
        server.bind(host, port);
        backend.me = host + ":" + server.getLocalAddress().getPort();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        MongoServer server = start("127.0.0.1", Integer.parseInt(args[0]), args[1], args[2]);
        System.err.println("MongoStandIn listening on 127.0.0.1:" + server.getLocalAddress().getPort());
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equalsIgnoreCase("ismaster") || command.equals("hello")) {
            return super.handleCommand(channel, databaseName, "ismaster", query)
                .append("isWritablePrimary", true).append("setName", "rs0").append("hosts", List.of(me))
                .append("primary", me).append("me", me).append("secondary", false).append("setVersion", 1)
                .append("saslSupportedMechs", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
        }
        if (command.startsWith("sasl")) {
            return sasl(channel, command.equals("saslStart"), query);
        }
        if (databaseName.equals("admin") && (command.equals("aggregate") || command.equals("listCollections"))) {
            return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    private Document sasl(Channel channel, boolean start, Document query) {
        String message = new String(((BinData) query.get("payload")).getData(), UTF_8);
        String reply;
        if (start) {
            String bare = message.substring(message.indexOf("n="));
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String salt = Base64.getEncoder().encodeToString(random);
            String nonce = bare.substring(bare.indexOf(",r=") + 3) + System.nanoTime();
            // Each conversation gets a fresh random salt and a fixed 4096 iterations, unlike
            // MongoDB, which reuses the salt stored with the user and by default iterates 10000
            // times for SCRAM-SHA-1 and 15000 times for SCRAM-SHA-256.
            reply = "r=" + nonce + ",s=" + salt + ",i=4096";
            String alg = "SCRAM-SHA-1".equals(query.get("mechanism")) ? "SHA1" : "SHA256";
            conversations.put(channel, new String[] {alg, bare + "," + reply, nonce, salt});
        } else {
            String[] s = conversations.remove(channel);
            int p = message.lastIndexOf(",p=");
            try {
                boolean sha1 = s[0].equals("SHA1");
                String secret = sha1 ? HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((user + ":mongo:" + password).getBytes(UTF_8))) : password;
                byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmac" + s[0]).generateSecret(
                    new PBEKeySpec(secret.toCharArray(), Base64.getDecoder().decode(s[3]), 4096, sha1 ? 160 : 256))
                    .getEncoded();
                String authMessage = s[1] + "," + message.substring(0, p);
                byte[] clientKey = hmac(s[0], salted, "Client Key");
                byte[] proof = hmac(s[0], MessageDigest.getInstance(s[0]).digest(clientKey), authMessage);
                for (int i = 0; i < proof.length; i++) {
                    proof[i] ^= clientKey[i];
                }
                if (!s[1].startsWith("n=" + user + ",") || !authMessage.endsWith(",r=" + s[2])
                    || !MessageDigest.isEqual(proof, Base64.getDecoder().decode(message.substring(p + 3)))) {
                    throw new IllegalArgumentException();
                }
                byte[] signature = hmac(s[0], hmac(s[0], salted, "Server Key"), authMessage);
                reply = "v=" + Base64.getEncoder().encodeToString(signature);
            } catch (Exception e) {
                throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
            }
        }
        return new Document("conversationId", 1).append("done", !start)
            .append("payload", new BinData(reply.getBytes(UTF_8))).append("ok", 1.0);
    }

    private static byte[] hmac(String alg, byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("Hmac" + alg);
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(text.getBytes(UTF_8));
    }

    @Override
    protected Oplog createOplog() {
        @SuppressWarnings("unchecked")
        MongoCollection<Document> log = (MongoCollection<Document>) resolveDatabase("local")
            .createCollectionOrThrowIfExists("oplog.rs");
        return new CollectionBackedOplog(this, log, getCursorRegistry()) {
            @Override
            public Cursor createCursor(Document spec, String namespace, Aggregation aggregation) {
                boolean all = Boolean.TRUE.equals(spec.get("allChangesForCluster"));
                boolean lookup = "updateLookup".equals(spec.get("fullDocument"));
                Document after = (Document) spec.get("resumeAfter");
                BsonTimestamp at = (BsonTimestamp) spec.get("startAtOperationTime");
                OplogPosition start = after != null ? OplogPosition.fromDocument(after)
                    : at != null ? new OplogPosition(at).inclusive()
                    : new OplogPosition(entries(log).map(d -> ts(d)).max(Comparator.naturalOrder())
                        .orElse(new BsonTimestamp(0)));
                OplogCursor cursor = new OplogCursor(getCursorRegistry().generateCursorId(), position ->
                    aggregation.runStagesAsStream(entries(log).filter(d -> all || d.get("ns").equals(namespace))
                        .filter(d -> new OplogPosition(ts(d)).isAfter(position))
                        .sorted(Comparator.comparing(d -> ts(d))).map(d -> change(d, lookup))), start);
                getCursorRegistry().add(cursor);
                return cursor;
            }
        };
    }

    private static Stream<Document> entries(MongoCollection<Document> log) {
        return log.queryAllAsStream().filter(d -> !d.get("ns").toString().endsWith(".$cmd"));
    }

    private static BsonTimestamp ts(Document entry) {
        return (BsonTimestamp) entry.get("ts");
    }

    private Document change(Document entry, boolean lookup) {
        String op = (String) entry.get("op");
        String[] ns = entry.get("ns").toString().split("\\.", 2);
        Document o = (Document) entry.get("o");
        Object id = op.equals("u") ? ((Document) entry.get("o2")).get("_id") : o.get("_id");
        // Update events carry no updateDescription, and any oplog op other than i or u is reported
        // as delete, whereas MongoDB lists the changed fields and has its own event types such as
        // replace and drop.
        Document change = new Document("_id", new Document("_data", new OplogPosition(ts(entry)).toHexString()))
            .append("operationType", op.equals("i") ? "insert" : op.equals("u") ? "update" : "delete")
            .append("clusterTime", ts(entry)).append("ns", new Document("db", ns[0]).append("coll", ns[1]))
            .append("documentKey", new Document("_id", id));
        if (op.equals("i")) {
            change.append("fullDocument", o);
        } else if (op.equals("u") && lookup) {
            MongoCollection<?> collection = resolveDatabase(ns[0]).resolveCollection(ns[1], false);
            change.append("fullDocument", collection == null ? null : collection.queryAllAsStream()
                .filter(d -> id.equals(d.get("_id"))).findFirst().orElse(null));
        }
        return change;
    }
}
