/*
 * Tests a request/response round trip over Kafka. A test server built on KafkaRestController maps
 * URI strings to Controller handlers. A KafkaRestClient sends typed requests to the server's topic
 * and waits on a CompletableFuture for the reply, decoded through NUM. The server, the client and
 * the handled queue are created once in start and shared by every test. Failures are expected as
 * an ExecutionException wrapping either a GeneralException, whose ResponseStatus code names the
 * failure, or a TimeoutException when no reply arrives in time.
 */
package com.ellevel.kafka.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.api.client.KafkaRestClient;
import com.ellevel.kafka.api.controller.AbstractKafkaRestController;
import com.ellevel.kafka.api.controller.KafkaRestController;
import com.ellevel.kafka.api.stream.KafkaStreamHandler;
import com.ellevel.kafka.model.ServerApiMetaData;
import com.ellevel.kafka.model.client.RestClientContext;
import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.kafka.model.controller.RequestHandlerMessageDeserializer;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.responses.Response;
import com.ellevel.model.responses.ResponseStatus;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestResponseTest {

    /**
     * Payload for every route. Its single int field serializes as an object with one value field,
     * which the hand-written JSON strings below rely on.
     */
    public record Num(int value) {
    }

    /**
     * Minimal concrete controller. It publishes with producer "s1" for the given cluster, consumes
     * through that cluster's consumer, and registers its routes in the constructor before any
     * request is sent.
     */
    static class Server extends KafkaRestController {
        Server(String cluster, Map<String, Controller> routes, Controller fallback) throws Exception {
            super(new ObjectMapper(), TestKafka.producer(cluster, "s1"), TestKafka.consumer(cluster));
            // A null fallback leaves the default controller unset, so unknown URIs are expected
            // back as URI_NOT_FOUND.
            if (fallback != null) {
                setDefaultController(fallback);
            }
            // setUri hands the callback a consumer, and passing the map to it registers every
            // route at once.
            setUri(end -> end.accept(routes));
        }

        @Override
        protected <B> RequestContext<B> createContext(RequestHandlerMessage<B> msg, ConsumerRecord<String, String> record) {
            return new RequestContext<>(msg, record);
        }
    }

    /**
     * Type token for the reply envelope; the client unwraps Response<Num> and completes the future
     * with the inner Num.
     */
    static final TypeReference<Response<Num>> NUM = new TypeReference<>() {
    };
    /**
     * Collects each Num the /double handler receives, across all tests, so a test can tell whether
     * the handler ran for its value.
     */
    static final BlockingQueue<Num> handled = new LinkedBlockingQueue<>();
    static String serverTopic;
    static String clientCluster;
    static Server server;
    static KafkaRestClient client;

    @BeforeAll
    static void start() throws Exception {
        serverTopic = TestKafka.name("server");
        Map<String, Controller> routes = new HashMap<>();
        // /double answers synchronously, and the returned value becomes the reply data: 21 comes
        // back as 42.
        routes.put("/double", new Controller<Num, RequestContext<Num>>(Num.class, (n, ctx) -> {
            handled.add(n);
            return new Num(n.value() * 2);
        }));
        // /async is typed by a TypeReference rather than a Class and returns a future; the reply
        // follows its completion, so 7 becomes 8.
        routes.put("/async", new Controller<Num, RequestContext<Num>>(new TypeReference<Num>() {
        }, (n, ctx) -> CompletableFuture.supplyAsync(() -> new Num(n.value() + 1))));
        // A GeneralException thrown by the handler is expected to reach the client with its own
        // code, BAD.
        routes.put("/fail", new Controller<Num, RequestContext<Num>>(Num.class, (n, ctx) -> {
            throw new GeneralException(new ResponseStatus("BAD", "bad input"));
        }));
        // A failure through the future instead is expected to come back as INTERNAL_SERVER_ERROR,
        // with the cause text in the message.
        routes.put("/failAsync", new Controller<Num, RequestContext<Num>>(Num.class,
                (n, ctx) -> CompletableFuture.failedFuture(new IllegalStateException("boom"))));
        // /slow replies only after 1.5 s, well past the 300 ms client timeout used against it.
        routes.put("/slow", new Controller<Num, RequestContext<Num>>(Num.class, (n, ctx) -> CompletableFuture.supplyAsync(
                () -> n, CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS))));
        server = new Server(serverTopic, routes, null);
        clientCluster = TestKafka.name("cl");
        // The client publishes as producer "c1" and listens on its own cluster; the hand-built
        // contexts below name their reply topic as cluster + ".c<id>.response" for such a pair.
        client = new KafkaRestClient(new ObjectMapper(), TestKafka.producer("client", "c1"), TestKafka.consumer(clientCluster));
    }

    /**
     * Every wait is capped at 30 s, so a lost reply fails the test instead of hanging it.
     */
    static <R> R get(CompletableFuture<R> future) throws Exception {
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Expects the future to fail with a GeneralException and returns its status; any other cause
     * fails the assertion.
     */
    static ResponseStatus failure(CompletableFuture<?> future) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(future));
        return assertInstanceOf(GeneralException.class, e.getCause()).getResponseStatus();
    }

    /**
     * Sends to the shared server with fixed transaction id and rid; tests pass null as timeout
     * unless they need an early timeout.
     */
    CompletableFuture<Num> call(String uri, Object body, Integer timeout) {
        return client.sendRequest(serverTopic, uri, body, "tx", "r", timeout, NUM);
    }

    @Test
    void requestGetsTypedReply() throws Exception {
        assertEquals(new Num(42), get(call("/double", new Num(21), null)));
        assertEquals(new Num(8), get(call("/async", new Num(7), null)));
    }

    @Test
    void errorsComeBackAsStatus() {
        assertEquals("BAD", failure(call("/fail", new Num(1), null)).getCode());
        ResponseStatus status = failure(call("/failAsync", new Num(1), null));
        assertEquals("INTERNAL_SERVER_ERROR", status.getCode());
        assertTrue(status.getMessage().contains("boom"));
        // /nope has no route and this server has no fallback.
        assertEquals("URI_NOT_FOUND", failure(call("/nope", new Num(1), null)).getCode());
        // A string where an int is expected cannot be decoded into Num, and the request is
        // reported as URI_PARSING_ERROR.
        assertEquals("URI_PARSING_ERROR", failure(call("/double", Map.of("value", "abc"), null)).getCode());
    }

    @Test
    void defaultControllerTakesUnknownUris() throws Exception {
        String topic = TestKafka.name("fallback");
        // A second server on its own topic with no routes, so every URI goes to the fallback,
        // which negates the value: 5 becomes -5.
        new Server(topic, new HashMap<>(), new Controller<Num, RequestContext<Num>>(Num.class,
                (n, ctx) -> new Num(-n.value())));
        assertEquals(new Num(-5), get(client.sendRequest(topic, "/any", new Num(5), "tx", "r", null, NUM)));
    }

    @Test
    void unansweredRequestTimesOutAndLateReplyIsDropped() throws Exception {
        // The 300 ms timeout fires long before /slow replies at 1.5 s.
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(call("/slow", new Num(1), 300)));
        assertInstanceOf(TimeoutException.class, e.getCause());
        // Waiting 2 s lets the late /slow reply arrive; the next call must still get its own
        // answer, 3 doubled to 6, and not the stray Num(1).
        Thread.sleep(2000);
        assertEquals(new Num(6), get(call("/double", new Num(3), null)));
    }

    @Test
    void replyWithDataBeforeItsIdsIsDecoded() throws Exception {
        String cluster = TestKafka.name("cl");
        // A separate client with producer c2 and its own cluster, so nothing else writes to its
        // reply topic.
        KafkaRestClient other = new KafkaRestClient(new ObjectMapper(), TestKafka.producer("client", "c2"), TestKafka.consumer(cluster));
        // Addressed to a topic that no server reads, so the only reply is the one written by hand
        // below.
        RestClientContext<Num, Num> ctx = new RestClientContext<>(TestKafka.name("nobody"), "/x", new Num(1), "tx", "r",
                cluster + ".c2.response", "client", null, NUM);
        CompletableFuture<Num> future = other.sendRequest(ctx);
        // The JSON puts data ahead of messageId and messageType, so the client must still match
        // the reply by the id taken from the context's message.
        String reply = "{\"data\":{\"data\":{\"value\":9},\"status\":null},\"messageId\":\"" + ctx.getMessage().getMessageId()
                + "\",\"transactionId\":\"tx\",\"messageType\":\"RESPONSE\"}";
        // Written straight to the reply topic with a plain producer, without any server in
        // between.
        new KafkaProducer<String, String>(TestKafka.servers(), "raw", null, true)
                .send(new ProducerRecord<>(cluster + ".c2.response", reply));
        assertEquals(new Num(9), get(future));
    }

    @Test
    void requestIsTypedByUriWhereverItsDataStands() throws Exception {
        // Registers Num as the data type for /typed so the deserializer can type data by its URI.
        RequestHandlerMessageDeserializer.addClassMap("/typed", Num.class);
        // data comes before uri in this JSON, so decoding must still give a Num; the remaining
        // fields are checked to be read as well.
        RequestHandlerMessage<?> msg = new ObjectMapper().readValue("{\"data\":{\"value\":4},\"uri\":\"/typed\",\"et\":5,"
                + "\"rid\":\"r-1\",\"spanId\":\"s-1\",\"tracerId\":\"t-1\"}", RequestHandlerMessage.class);
        assertEquals(new Num(4), msg.getData());
        assertEquals(List.of(5L, "r-1", "s-1", "t-1"), List.of(msg.getEt(), msg.getRId(), msg.getSpanId(), msg.getTracerId()));
    }

    @Test
    void pastDueRequestIsIgnored() {
        RestClientContext<Num, Num> ctx = new RestClientContext<>(serverTopic, "/double", new Num(100), "tx", "r",
                clientCluster + ".c1.response", "client", 1500, NUM);
        // With et set one second before now, the test expects no reply within the 1500 ms timeout
        // and expects handled never to receive Num(100).
        ctx.getMsgBuilder().et(System.currentTimeMillis() - 1000);
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(client.sendRequest(ctx)));
        assertInstanceOf(TimeoutException.class, e.getCause());
        assertFalse(handled.contains(new Num(100)));
    }

    @Test
    void messageWithoutResponseDestinationStillRunsHandler() throws Exception {
        // sendMessage gives no reply destination, so the only sign that the handler ran is Num(50)
        // appearing in handled.
        client.sendMessage(serverTopic, "/double", new Num(50), "tx", "r");
        // Skips entries other tests left in the shared queue until Num(50) shows up.
        while (!TestKafka.next(handled).equals(new Num(50))) {
        }
    }

    @Test
    void failureWithoutResponseDestinationIsNotAnswered() {
        for (String uri : new String[] {"/fail", "/nope"}) {
            // Records with no response destination go straight to handle; a failing route and an
            // unknown URI must both be absorbed without throwing.
            assertDoesNotThrow(() -> server.handle(new ConsumerRecord<>(serverTopic, 0, 0L, null,
                    "{\"uri\":\"" + uri + "\",\"data\":{\"value\":1}}")));
        }
    }

    @Test
    void nodeAnnouncesItsUrisAndAnswersRegistryUri() throws Exception {
        BlockingQueue<ServerApiMetaData> announced = new LinkedBlockingQueue<>();
        // Listens on the service registry topic with its own consumer and queues each announced
        // ServerApiMetaData.
        new KafkaStreamHandler<ServerApiMetaData>(new TypeReference<>() {
        }, new ObjectMapper(), TestKafka.consumer(TestKafka.name("registry")), List.of(AbstractKafkaRestController.SERVICE_REGISTRY_TOPIC)) {
            @Override
            protected void handle(StreamContext<ServerApiMetaData> ctx) {
                announced.add(ctx.getMessage().getData());
            }
        };
        ServerApiMetaData metadata;
        // Skips announcements from other servers, such as the fallback one, until the shared
        // server's cluster id appears.
        do {
            metadata = TestKafka.next(announced);
        } while (!serverTopic.equals(metadata.getClusterId()));
        // The announcement lists the registered routes plus the registry URI itself.
        assertTrue(metadata.getUris().containsAll(List.of("/double", "/slow", AbstractKafkaRestController.SERVICE_REGISTRY_URI)));

        // Asking the server for the registry URI with a null body must return the same metadata it
        // announced.
        ServerApiMetaData answered = get(client.sendRequest(serverTopic, AbstractKafkaRestController.SERVICE_REGISTRY_URI,
                null, "tx", "r", null, new TypeReference<Response<ServerApiMetaData>>() {
                }));
        assertEquals(metadata, answered);
    }
}
