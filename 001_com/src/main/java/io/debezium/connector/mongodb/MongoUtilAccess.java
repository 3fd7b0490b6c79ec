package io.debezium.connector.mongodb;

import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;

import java.util.List;

/**
 * Opens MongoUtil's protected helpers to the extractor; only a class in this package can call them.
 */
public class MongoUtilAccess {
    public static List<ServerAddress> parseAddresses(String addressStr) {
        return MongoUtil.parseAddresses(addressStr);
    }

    public static ServerAddress getPrimaryAddress(MongoClient client) {
        return MongoUtil.getPrimaryAddress(client);
    }
}
