package com.ellevel.kafka;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.utils.Exit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * One in-process broker for the whole test run, and confs whose names no other test shares.
 */
public final class TestKafka {

    private static final AtomicInteger names = new AtomicInteger();
    private static String servers;

    public static synchronized String servers() throws Exception {
        if (servers == null) {
            KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                    .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                    .setConfigProp("group.initial.rebalance.delay.ms", "0")
                    .setConfigProp("offsets.topic.replication.factor", "1")
                    .setConfigProp("offsets.topic.num.partitions", "1")
                    .build();
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            // The broker runs until the JVM exits, when the test kit's hook deletes its files; it
            // must not halt the JVM for that with a failing exit code.
            Exit.setHaltProcedure((statusCode, message) -> {
            });
            servers = cluster.bootstrapServers();
        }
        return servers;
    }

    public static String name(String prefix) {
        return prefix + names.incrementAndGet();
    }

    public static ProducerConf producer(String clusterId, String nodeId) throws Exception {
        return ProducerConf.builder().kafkaServers(servers()).clusterId(clusterId).nodeId(nodeId).build();
    }

    /**
     * Reads each topic from its start, so records sent before the group joins are not missed.
     */
    public static ConsumerConf consumer(String clusterId) throws Exception {
        Properties properties = new Properties();
        properties.put("auto.offset.reset", "earliest");
        return ConsumerConf.builder().kafkaServers(servers()).clusterId(clusterId).consumerProperties(properties).build();
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(30, TimeUnit.SECONDS);
        if (item == null) {
            throw new AssertionError("nothing arrived in 30 s");
        }
        return item;
    }
}
