/*
 * Runs a round trip over Kafka against a broker named by KAFKA_SERVERS or one started here. A
 * calculator server gets a direct "/add" uri and a delayed "job:countdown" uri. A client sends it
 * three sums and prints each reply or error, and a JobController then submits one countdown job
 * and waits for its result. Server and client share one OpenTelemetry instance, whose spans are
 * written to the log, and one ObjectMapper. Shutdown is ordered: the server stops, its group is
 * polled until empty, and only then is a local broker closed and the JVM ended.
 */
package com.ellevel.kafka.example;

import com.ellevel.kafka.job.JobController;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.otl.api.client.OtlKafkaRestClient;
import com.ellevel.kafka.otl.api.controller.OtlRestServerWithJobController;
import com.ellevel.kafka.otl.model.controller.OtlUriBuilder;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.responses.Response;
import com.ellevel.model.responses.ResponseStatus;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.exporter.logging.LoggingSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * A traced server with a plain uri and a job uri, a traced client that calls the plain one, and a
 * JobController that runs the job. Uses the broker named by KAFKA_SERVERS, or starts one.
 */
public class Example {

    public record Sum(int a, int b) {
    }

    public record Total(int value) {
    }

    public static void main(String[] args) throws Exception {
        // When the variable is unset, an in-process cluster with one combined broker and
        // controller node is started instead.
        String servers = System.getenv("KAFKA_SERVERS");
        KafkaClusterTestKit cluster = null;
        if (servers == null) {
            // Replication factor 1 is needed because the offsets topic cannot be replicated three
            // times on one broker. The zero rebalance delay lets each group join without waiting.
            cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                    .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                    .setConfigProp("offsets.topic.replication.factor", "1")
                    .setConfigProp("group.initial.rebalance.delay.ms", "0")
                    .build();
            // Storage is formatted before startup, and the call waits until the broker is ready
            // before its address is handed to the clients.
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            servers = cluster.bootstrapServers();
        }
        System.out.println("broker: " + servers);
        OpenTelemetry otel = OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create())).build()).build();
        ObjectMapper om = new ObjectMapper();

        // The server uses cluster id "calculator" and node "node-1" for its producer, and
        // "calculator" as its consumer group. The empty braces make an anonymous subclass.
        OtlRestServerWithJobController server = new OtlRestServerWithJobController(otel, om,
                producer(servers, "calculator", "node-1"), consumer(servers, "calculator"), "node-1") {
        };
        // "/add" returns its Total at once. "job:countdown" returns a future that completes after
        // the given number of seconds, e.g. "done after 7 s".
        server.setUri(new OtlUriBuilder()
                .add("/add", Sum.class, (sum, ctx) -> {
                    // Sum(-1, 5) below reaches this branch, so the error status NEGATIVE replaces
                    // the Total.
                    if (sum.a() < 0 || sum.b() < 0) {
                        throw new GeneralException(new ResponseStatus("NEGATIVE", "only numbers from 0 up"));
                    }
                    // E.g. Sum(10, 20) gives Total(30).
                    return new Total(sum.a() + sum.b());
                })
                .add("job:countdown", Integer.class, (seconds, ctx) -> CompletableFuture.supplyAsync(
                        () -> "done after " + seconds + " s", CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS))));

        // The replies to this run come on topics, read under groups, of this run's own, so that a
        // run reads none of an earlier run's replies.
        String run = Long.toString(System.currentTimeMillis());
        // Replies come on "shop-<run>.c1.response" and are read under group "shop-<run>". Requests
        // go out with cluster id "shop" and node "c1".
        OtlKafkaRestClient client = new OtlKafkaRestClient(otel, om, "shop-" + run + ".c1.response", "shop",
                producer(servers, "shop", "c1"), consumer(servers, "shop-" + run));
        for (Sum sum : new Sum[] {new Sum(2, 3), new Sum(10, 20), new Sum(-1, 5)}) {
            try {
                // get() blocks until the reply's future completes. The transaction id is built
                // from the first operand, e.g. "tx-10".
                Total total = client.sendRequest(null, "calculator", "/add", sum, "tx-" + sum.a(), null, 30000,
                        new TypeReference<Response<Total>>() {
                        }).get();
                System.out.println("reply: " + sum + " -> " + total);
            } catch (Exception e) {
                // get() wraps a failure in an ExecutionException, so the cause's message is
                // printed. For a GeneralException that is its code and text joined by ": ", e.g.
                // "NEGATIVE: only numbers from 0 up".
                System.out.println("error: " + sum + " -> " + e.getCause().getMessage());
            }
        }

        // Released by the result callback below, so main waits here for the job's result and not
        // just its heartbeats.
        CountDownLatch finished = new CountDownLatch(1);
        // Job replies are read from "shop.jobs.<run>" under group "shop-jobs-<run>". Heartbeats
        // are only printed, and the result also counts the latch down.
        JobController jobs = new JobController(om, consumer(servers, "shop-jobs-" + run), producer(servers, "shop-jobs", "j1"),
                "shop.jobs." + run, "shop", heartBit -> System.out.println("job heartbeat: " + heartBit),
                result -> {
                    System.out.println("job result: " + result);
                    finished.countDown();
                });
        // Points the job's replies at the same per-run topic the JobController reads.
        ResponseDestination destination = new ResponseDestination();
        destination.setTopic("shop.jobs." + run);
        // Request("job-1", 7, 2000) asks for a 7 s countdown with a heartbeat every 2000 ms, so
        // about three heartbeats come before the result.
        jobs.sendJob("calculator", Message.<Request<Integer>>builder().uri("job:countdown").messageId("job-1")
                .transactionId("tx-job").data(new Request<>("job-1", 7, 2000)).responseDestination(destination).build());
        // Waits at most 60 s. The return value is not checked, so shutdown goes on whether or not
        // a result arrived.
        finished.await(60, TimeUnit.SECONDS);

        // Stopping the server commits its offsets and leaves its group, so that the next run joins
        // at once and reads only its own requests. Its consumer closes on its own thread: wait
        // until it has left.
        server.stop();
        // Polls the "calculator" group every 100 ms until it has no members left.
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", servers))) {
            while (!admin.describeConsumerGroups(List.of("calculator")).all().get().get("calculator").members().isEmpty()) {
                Thread.sleep(100);
            }
        }

        // Only a cluster started here is closed; a broker named by KAFKA_SERVERS stays up.
        if (cluster != null) {
            cluster.close();
        }
        // Ends the process without waiting for threads that are still running.
        System.exit(0);
    }

    static ProducerConf producer(String servers, String clusterId, String nodeId) {
        return ProducerConf.builder().kafkaServers(servers).clusterId(clusterId).nodeId(nodeId).build();
    }

    static ConsumerConf consumer(String servers, String clusterId) {
        Properties properties = new Properties();
        // "earliest" makes a new group start at each topic's beginning, so records sent before the
        // group joined are still read.
        properties.put("auto.offset.reset", "earliest");
        return ConsumerConf.builder().kafkaServers(servers).clusterId(clusterId).consumerProperties(properties).build();
    }
}
