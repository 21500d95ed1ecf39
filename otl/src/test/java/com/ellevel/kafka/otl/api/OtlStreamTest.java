/*
 * Publishes two messages to one topic through a tracing REST client: value 1 under transaction
 * "tx-ok" and value -1 under "tx-bad". Three handlers read the topic: a sync handler, an async
 * handler whose work finishes 500 ms later, and a plain handler that queues payloads. The test
 * then waits on the shared Traces helper for consumer spans, matched by name and the req.txId
 * attribute. It expects OK spans for the good message and ERROR spans for the bad one. The async
 * span must last close to the delay, so span end must follow the returned future rather than the
 * return of process.
 */
package com.ellevel.kafka.otl.api;

import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.otl.Traces;
import com.ellevel.kafka.otl.api.client.OtlKafkaRestClient;
import com.ellevel.kafka.otl.api.stream.OtlASyncStreamHandler;
import com.ellevel.kafka.otl.api.stream.OtlKafkaStreamHandler;
import com.ellevel.kafka.otl.api.stream.OtlSyncStreamHandler;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OtlStreamTest {

    public record Num(int value) {
    }

    /**
     * The anonymous subclass keeps the full generic type Message<Num>, so Jackson can bind the
     * data field to Num instead of a map.
     */
    static final TypeReference<Message<Num>> NUM = new TypeReference<>() {
    };
    static final ObjectMapper om = new ObjectMapper();

    static class SyncNums extends OtlSyncStreamHandler<Num> {
        SyncNums(String topic) throws Exception {
            // With a null name, the test expects spans named "SyncNums", after the class.
            super(Traces.otel, null, false, NUM, new ObjectMapper(), TestKafka.consumer(TestKafka.name("sync")), List.of(topic));
        }

        @Override
        public void process(OtlStreamContext<Num> ctx) {
            // The exception thrown here is what the test expects to turn the span ERROR, with
            // "exception" as its first event.
            if (ctx.getMessage().getData().value() < 0) {
                throw new IllegalArgumentException("negative");
            }
        }
    }

    static class AsyncNums extends OtlASyncStreamHandler<Num> {
        AsyncNums(String topic) throws Exception {
            // With the name "async", spans are expected as "async:/nums", joining it to the path
            // given in sendMessage.
            super(Traces.otel, "async", true, NUM, new ObjectMapper(), TestKafka.consumer(TestKafka.name("async")), List.of(topic));
        }

        @Override
        public CompletableFuture<Void> process(OtlStreamContext<Num> ctx) {
            // The value is read now, so the delayed task captures only an int.
            int value = ctx.getMessage().getData().value();
            // The task runs after 500 ms; a throw inside it completes the future exceptionally.
            return CompletableFuture.runAsync(() -> {
                if (value < 0) {
                    throw new IllegalArgumentException("negative");
                }
            }, CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
        }
    }

    static SpanData consumerSpan(String name, String txId) throws InterruptedException {
        // Both messages produce spans of the same name, so the txId attribute tells them apart;
        // calling equals on txId copes with spans lacking the attribute.
        return Traces.await(s -> s.getName().equals(name) && txId.equals(s.getAttributes().get(stringKey("req.txId"))));
    }

    @Test
    void eachMessageGetsConsumerSpanEndedWithItsWork() throws Exception {
        String topic = TestKafka.name("nums");
        new SyncNums(topic);
        new AsyncNums(topic);
        BlockingQueue<Num> plain = new LinkedBlockingQueue<>();
        new OtlKafkaStreamHandler<Num>(NUM, om, TestKafka.consumer(TestKafka.name("plain")), List.of(topic)) {
            @Override
            protected void handle(StreamContext<Num> ctx) {
                plain.add(ctx.getMessage().getData());
            }
        };
        OtlKafkaRestClient client = new OtlKafkaRestClient(Traces.otel, om, "unused", "client", TestKafka.producer("client", "c1"),
                TestKafka.consumer(TestKafka.name("cl")));
        client.sendMessage(null, topic, "/nums", new Num(1), "tx-ok", "r");
        client.sendMessage(null, topic, "/nums", new Num(-1), "tx-bad", "r");

        assertEquals(StatusCode.OK, consumerSpan("SyncNums", "tx-ok").getStatus().getStatusCode());
        SpanData failed = consumerSpan("SyncNums", "tx-bad");
        assertEquals(StatusCode.ERROR, failed.getStatus().getStatusCode());
        assertEquals("exception", failed.getEvents().get(0).getName());
        SpanData async = consumerSpan("async:/nums", "tx-ok");
        assertEquals(StatusCode.OK, async.getStatus().getStatusCode());
        // A 450 ms threshold leaves slack below the 500 ms delay.
        assertTrue(async.getEndEpochNanos() - async.getStartEpochNanos() >= TimeUnit.MILLISECONDS.toNanos(450));
        assertEquals(StatusCode.ERROR, consumerSpan("async:/nums", "tx-bad").getStatus().getStatusCode());
        assertEquals(new Num(1), TestKafka.next(plain));
        // The send span is expected to be reported as not ended.
        assertFalse(Traces.ended("send:" + topic + ":/nums"));
    }
}
