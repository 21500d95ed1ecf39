/*
 * End-to-end tests of the traced REST layer. An OtlRestServerController on a fresh topic serves
 * routes registered through OtlUriBuilder, and an OtlKafkaRestClient sends requests whose replies
 * arrive on responseTopic. Each request is expected to produce a SERVER span on the handler side
 * and a CLIENT span on the sender side, both carrying the message id as req.mId. The span helper
 * uses that id to pick them out of the shared in-memory exporter. The tests cover each way a route
 * can be typed, a remote parent from message ids, failures as ERROR spans, calls made from inside
 * a handler, and a job span that stays open until its result.
 */
package com.ellevel.kafka.otl.api;

import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.job.JobController;
import com.ellevel.kafka.job.model.JobResponse;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.otl.OtlContext;
import com.ellevel.kafka.otl.Traces;
import com.ellevel.kafka.otl.api.client.OtlKafkaRestClient;
import com.ellevel.kafka.otl.api.controller.OtlRestServerController;
import com.ellevel.kafka.otl.api.controller.OtlRestServerWithJobController;
import com.ellevel.kafka.otl.model.client.OtlRestClientContext;
import com.ellevel.kafka.otl.model.controller.OtlUriBuilder;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.requests.DataRequest;
import com.ellevel.model.responses.Response;
import com.ellevel.model.responses.ResponseStatus;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OtlApiTest {

    public record Num(int value) {
    }

    /**
     * A DataRequest subclass, so the rid can travel in the body instead of in the message.
     */
    public static class Tagged extends DataRequest {
    }

    static final TypeReference<Response<Num>> NUM = new TypeReference<>() {
    };
    static final ObjectMapper om = new ObjectMapper();
    static String serverTopic;
    static String responseTopic;
    static OtlKafkaRestClient client;

    @BeforeAll
    static void start() throws Exception {
        serverTopic = TestKafka.name("otl");
        String clientCluster = TestKafka.name("cl");
        // Reply topic named after the client cluster and producer id c1, matching the client built
        // below.
        responseTopic = clientCluster + ".c1.response";
        client = new OtlKafkaRestClient(Traces.otel, om, responseTopic, "client", TestKafka.producer("client", "c1"),
                TestKafka.consumer(clientCluster));
        new OtlRestServerController(Traces.otel, om, TestKafka.producer(serverTopic, "s1"), TestKafka.consumer(serverTopic)) {
        }.setUri(new OtlUriBuilder()
                .add("/double", Num.class, (n, ctx) -> new Num(n.value() * 2))
                .add("/sum", new TypeReference<List<Num>>() {
                }, (list, ctx) -> new Num(list.stream().mapToInt(Num::value).sum()))
                .add("/javatype", om.getTypeFactory().constructType(Num.class), (n, ctx) -> new Num(((Num) n).value() + 100))
                .add("/tagged", Tagged.class, (t, ctx) -> new Num(1))
                .add("/fail", Num.class, (n, ctx) -> {
                    throw new GeneralException(new ResponseStatus("BAD", "bad input"));
                })
                .add("/chain", Num.class, (n, ctx) -> client.sendRequest(ctx, serverTopic, "/double", n, null, NUM))
                .add("/chainFail", Num.class, (n, ctx) -> client.sendRequest(ctx, serverTopic, "/fail", n, null, NUM)));
    }

    /**
     * Each request gets its own OtlContext and replies on responseTopic; rid and timeout vary by
     * test.
     */
    static OtlRestClientContext<Object, Num> request(String topic, String uri, Object body, String rid, Integer timeout) {
        return new OtlRestClientContext<>(new OtlContext(Traces.otel.getTracer("test")), topic, uri, body, "tx", rid,
                responseTopic, "client", timeout, NUM);
    }

    static Num send(OtlRestClientContext<Object, Num> ctx) throws Exception {
        return client.sendRequest(ctx).get(30, TimeUnit.SECONDS);
    }

    /**
     * Finds the span of the given kind whose req.mId equals this request's message id, waiting up
     * to 30 s.
     */
    static SpanData span(SpanKind kind, OtlRestClientContext<?, ?> ctx) throws InterruptedException {
        String mId = ctx.getMessage().getMessageId();
        return Traces.await(s -> s.getKind() == kind && mId.equals(s.getAttributes().get(stringKey("req.mId"))));
    }

    static String attr(SpanData span, String key) {
        return span.getAttributes().get(stringKey(key));
    }

    /**
     * A failed span must have ERROR status and record the exception as its first event.
     */
    static void assertFailed(SpanData span, Class<? extends Throwable> error) {
        assertEquals(StatusCode.ERROR, span.getStatus().getStatusCode());
        assertEquals(error.getName(), span.getEvents().get(0).getAttributes().get(stringKey("exception.type")));
    }

    @Test
    void tracedServerAnswersEachRouteFormWithServerAndClientSpans() throws Exception {
        OtlRestClientContext<Object, Num> ctx = request(serverTopic, "/double", new Num(21), "rid", null);
        assertEquals(new Num(42), send(ctx));
        assertEquals(new Num(6), send(request(serverTopic, "/sum", List.of(new Num(1), new Num(5)), "rid", null)));
        assertEquals(new Num(103), send(request(serverTopic, "/javatype", new Num(3), "rid", null)));

        SpanData server = span(SpanKind.SERVER, ctx);
        assertEquals("/double", server.getName());
        assertEquals(StatusCode.OK, server.getStatus().getStatusCode());
        // The test expects this SERVER span to have no parent.
        assertFalse(server.getParentSpanContext().isValid());
        assertEquals(List.of("tx", "client", "/double", "rid"),
                List.of(attr(server, "req.txId"), attr(server, "req.src"), attr(server, "req.url"), attr(server, "req.rId")));
        // req.raw holds the request text exactly as the client sent it, and req.res holds the
        // reply, which includes value 42.
        assertEquals(ctx.getRawMessage(), attr(server, "req.raw"));
        assertTrue(attr(server, "req.res").contains("{\"value\":42}"));

        SpanData clientSpan = span(SpanKind.CLIENT, ctx);
        // CLIENT spans are named send:<topic>:<uri>.
        assertEquals("send:" + serverTopic + ":/double", clientSpan.getName());
        assertEquals(StatusCode.OK, clientSpan.getStatus().getStatusCode());
        assertEquals(ctx.getRawResponse(), attr(clientSpan, "req.res"));
    }

    @Test
    void remoteParentAndBodyRidAreTaken() throws Exception {
        Tagged body = new Tagged();
        body.setRid("body-rid");
        // A null rid argument, so the body's rid is the only one given.
        OtlRestClientContext<Object, Num> ctx = request(serverTopic, "/tagged", body, null, null);
        // The server span must adopt these ids as its trace and its parent span.
        ctx.getMsgBuilder().spanId("00f067aa0ba902b7").tracerId("4bf92f3577b34da6a3ce929d0e0e4736");
        assertEquals(new Num(1), send(ctx));
        SpanData server = span(SpanKind.SERVER, ctx);
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", server.getTraceId());
        assertEquals("00f067aa0ba902b7", server.getParentSpanId());
        assertEquals("body-rid", attr(server, "req.rId"));
    }

    @Test
    void failuresGiveErrorSpans() throws Exception {
        OtlRestClientContext<Object, Num> failing = request(serverTopic, "/fail", new Num(1), "rid", null);
        ExecutionException e = assertThrows(ExecutionException.class, () -> send(failing));
        assertEquals("BAD", assertInstanceOf(GeneralException.class, e.getCause()).getResponseStatus().getCode());
        assertFailed(span(SpanKind.SERVER, failing), GeneralException.class);
        assertFailed(span(SpanKind.CLIENT, failing), GeneralException.class);

        // A body that cannot be decoded fails on the server; only the SERVER span's status is
        // checked.
        OtlRestClientContext<Object, Num> undecodable = request(serverTopic, "/double", Map.of("value", "x"), "rid", null);
        assertThrows(ExecutionException.class, () -> send(undecodable));
        assertEquals(StatusCode.ERROR, span(SpanKind.SERVER, undecodable).getStatus().getStatusCode());

        // No server reads this topic and the timeout is 300 ms, so only the CLIENT span is
        // checked.
        OtlRestClientContext<Object, Num> unanswered = request(TestKafka.name("nobody"), "/x", new Num(1), "rid", 300);
        assertThrows(ExecutionException.class, () -> send(unanswered));
        assertEquals(StatusCode.ERROR, span(SpanKind.CLIENT, unanswered).getStatus().getStatusCode());
    }

    @Test
    void clientCalledWithHandlerContextMakesChildSpan() throws Exception {
        OtlRestClientContext<Object, Num> ctx = request(serverTopic, "/chain", new Num(4), "rid", null);
        assertEquals(new Num(8), send(ctx));
        SpanData server = span(SpanKind.SERVER, ctx);
        assertEquals(StatusCode.OK, server.getStatus().getStatusCode());
        // The nested CLIENT span is found by its parent, because its message id is not known to
        // the test.
        SpanData child = Traces.await(s -> s.getKind() == SpanKind.CLIENT && s.getParentSpanId().equals(server.getSpanId()));
        assertEquals("send:" + serverTopic + ":/double", child.getName());

        OtlRestClientContext<Object, Num> failing = request(serverTopic, "/chainFail", new Num(4), "rid", null);
        assertThrows(ExecutionException.class, () -> send(failing));
        assertFailed(span(SpanKind.SERVER, failing), GeneralException.class);
    }

    @Test
    void jobSpanStaysOpenThroughHeartBitsAndEndsWithResult() throws Exception {
        String jobTopic = TestKafka.name("otljobs");
        String replyTopic = TestKafka.name("replies");
        // A job-capable server whose job:slow route returns its input after 6.5 s.
        new OtlRestServerWithJobController(Traces.otel, om, TestKafka.producer(jobTopic, "s1"), TestKafka.consumer(jobTopic), "node-1") {
        }.setUri(new OtlUriBuilder().add("job:slow", Num.class, (n, ctx) -> CompletableFuture.supplyAsync(
                () -> n, CompletableFuture.delayedExecutor(6500, TimeUnit.MILLISECONDS))));
        BlockingQueue<JobResponse<Object>> heartBits = new LinkedBlockingQueue<>();
        BlockingQueue<JobResponse<Object>> results = new LinkedBlockingQueue<>();
        JobController jobs = new JobController(om, TestKafka.consumer(TestKafka.name("jc")), TestKafka.producer("jc", "n1"),
                replyTopic, "jc", heartBits::add, results::add);
        ResponseDestination destination = new ResponseDestination();
        destination.setTopic(replyTopic);
        jobs.sendJob(jobTopic, Message.<Request<Num>>builder().uri("job:slow").messageId("job-1")
                .data(new Request<>("job-1", new Num(7), 1000)).responseDestination(destination).build());

        TestKafka.next(heartBits);
        // Once a heartbeat has arrived, the job's span must still be open; ended checks without
        // waiting.
        assertFalse(Traces.ended("job:slow"));
        assertEquals(Map.of("value", 7), TestKafka.next(results).getResponse().getData());
        // The span ends with the result, with OK status.
        assertEquals(StatusCode.OK, Traces.await("job:slow").getStatus().getStatusCode());
    }
}
