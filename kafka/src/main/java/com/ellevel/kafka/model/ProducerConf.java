/*
 * Lombok data class with a builder holding producer settings: cluster id, node id, Kafka server
 * list and producer Properties.
 */
package com.ellevel.kafka.model;

import lombok.Builder;
import lombok.Data;

import java.util.Properties;

@Builder
@Data
public class ProducerConf {
    protected String clusterId;
    protected String nodeId;
    protected String kafkaServers;
    protected Properties producerProperties;
}
