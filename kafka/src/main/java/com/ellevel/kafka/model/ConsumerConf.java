/*
 * Lombok data class with a builder holding consumer settings: Kafka server list, cluster id,
 * consumer Properties and an int thread setting.
 */
package com.ellevel.kafka.model;

import lombok.Builder;
import lombok.Data;

import java.util.Properties;

@Data
@Builder
public class ConsumerConf {
    protected String kafkaServers;
    protected String clusterId;
    protected Properties consumerProperties;
    protected int maxThread;
}
