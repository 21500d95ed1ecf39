package com.ellevel.kafka.model;

import java.util.Set;
import java.util.TreeSet;

import lombok.Data;

/**
 * What a node announces on the service registry topic.
 */
@Data
public class ServerApiMetaData {
    private String clusterId;
    private String nodeId;
    private Set<String> uris = new TreeSet<>();
}
