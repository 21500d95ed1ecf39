package com.ellevel.model.utils;

import java.util.UUID;

public class ServiceUtil {

    /**
     * The given node id, or a random one when it is null or empty.
     */
    public static String nodeIdDefault(String nodeId) {
        return nodeId == null || nodeId.isEmpty() ? UUID.randomUUID().toString() : nodeId;
    }
}
