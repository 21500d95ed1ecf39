/*
 * Tests the job flow. A JobHandler on the jobs topic runs routes named job:..., and a
 * JobController sends jobs there. The controller receives heartbeats and results on replyTopic and
 * pushes them into the heartBits and results queues through its two callbacks. A job that
 * completes later is expected to report heartbeats carrying its id, cluster and node before its
 * result, and failures come back as a result whose status names them. The last tests drive
 * JobRunner directly with a collecting sender and check that JobUtils passive ids round-trip.
 */
package com.ellevel.kafka.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.api.client.KafkaRestClient;
import com.ellevel.kafka.job.model.JobResponse;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.responses.Response;
import com.ellevel.model.responses.ResponseStatus;
import com.ellevel.model.utils.Pair;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobTest {

    /**
     * Job payload, read back as a plain map when the controller decodes results into Object.
     */
    public record Num(int value) {
    }

    static String serverTopic;
    static String replyTopic;
    /**
     * Filled by the controller's heartbeat callback and shared by all tests, so each test reads in
     * order what earlier ones left.
     */
    static final BlockingQueue<JobResponse<Object>> heartBits = new LinkedBlockingQueue<>();
    /**
     * Filled by the controller's result callback; shared like heartBits.
     */
    static final BlockingQueue<JobResponse<Object>> results = new LinkedBlockingQueue<>();
    static JobController jobs;

    /**
     * Completes with value after ms milliseconds on a delayed executor, simulating a long-running
     * job.
     */
    static CompletableFuture<Num> later(Num value, long ms) {
        return CompletableFuture.supplyAsync(() -> value, CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS));
    }

    @BeforeAll
    static void start() throws Exception {
        serverTopic = TestKafka.name("jobs");
        replyTopic = TestKafka.name("replies");
        Map<String, Controller> routes = new HashMap<>();
        // job:slow finishes after 6.5 s, long enough that the test expects a heartbeat before the
        // result; 4 becomes 40.
        routes.put("job:slow", new Controller<Num, Object>(Num.class, (n, ctx) -> later(new Num(n.value() * 10), 6500)));
        // Fails in two ways: a negative value throws from the handler, and any other value returns
        // a failed future. Each should reach the controller as a result with its own code.
        routes.put("job:fail", new Controller<Num, Object>(Num.class, (n, ctx) -> {
            if (n.value() < 0) {
                throw new GeneralException(new ResponseStatus("JOB_THROWN", "no"));
            }
            return CompletableFuture.failedFuture(new GeneralException(new ResponseStatus("JOB_BAD", "no")));
        }));
        routes.put("job:double", new Controller<Num, Object>(Num.class, (n, ctx) -> new Num(n.value() * 2)));
        // The empty body makes an anonymous subclass. Node id node-1 is what heartbeats report
        // back, and the routes are set right after construction.
        new JobHandler(new ObjectMapper(), TestKafka.producer(serverTopic, "s1"), TestKafka.consumer(serverTopic), "node-1") {
        }.setUri(end -> end.accept(routes));
        // Replies for jobs go to replyTopic, and the controller routes heartbeats and results to
        // the two queues through the callbacks.
        jobs = new JobController(new ObjectMapper(), TestKafka.consumer(TestKafka.name("jc")), TestKafka.producer("jc", "n1"),
                replyTopic, "jc", heartBits::add, results::add);
    }

    /**
     * Sends one job with the same string as message id and request id, asking for replies on
     * replyTopic.
     */
    static void sendJob(String uri, String id, int value) {
        ResponseDestination destination = new ResponseDestination();
        destination.setTopic(replyTopic);
        jobs.sendJob(serverTopic, Message.<Request<Num>>builder().uri(uri).messageId(id)
                .data(new Request<>(id, new Num(value), 1000)).responseDestination(destination).build());
    }

    @Test
    void jobReportsHeartBitsThenItsResult() throws Exception {
        // The first job starts the heartbeat timer; the heartbeats of the next are its own.
        sendJob("job:double", "job-0", 1);
        // Drains job-0's result so that the next read of results belongs to job-1.
        assertEquals("job-0", TestKafka.next(results).getId());
        sendJob("job:slow", "job-1", 4);
        // The first heartbeat must belong to job-1 and name the server's cluster and node.
        JobResponse<Object> heartBit = TestKafka.next(heartBits);
        assertEquals(List.of("job-1", serverTopic, "node-1"), List.of(heartBit.getId(), heartBit.getClusterId(), heartBit.getNodeId()));
        JobResponse<Object> result = TestKafka.next(results);
        assertEquals("job-1", result.getId());
        // Result data arrives as a map because the callback type is Object: 4 times 10 gives value
        // 40.
        assertEquals(Map.of("value", 40), result.getResponse().getData());
    }

    @Test
    void failedJobReportsItsStatus() throws Exception {
        sendJob("job:fail", "job-2", 1);
        // job-2 returns a failed future, so its code is JOB_BAD.
        assertEquals("JOB_BAD", TestKafka.next(results).getResponse().getStatus().getCode());
        sendJob("job:fail", "job-3", -1);
        // job-3 throws before any future exists and is still reported as a result, with code
        // JOB_THROWN.
        assertEquals("JOB_THROWN", TestKafka.next(results).getResponse().getStatus().getCode());
    }

    @Test
    void uncontrolledUriRunsTheControllerDirectly() throws Exception {
        KafkaRestClient client = new KafkaRestClient(new ObjectMapper(), TestKafka.producer("client", "c1"), TestKafka.consumer(TestKafka.name("cl")));
        // Prefixing uncontrolled- to a job route lets a plain REST request run job:double and get
        // its reply: 3 doubled is 6.
        assertEquals(new Num(6), client.sendRequest(serverTopic, "uncontrolled-job:double", new Num(3), "tx", "r", null,
                new TypeReference<Response<Num>>() {
                }).get(30, TimeUnit.SECONDS));
    }

    @Test
    void jobRunnerSendsHeartBitsThenResultAndKeepsTheRequest() throws Exception {
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        // Runner for cluster "cluster" and node "node" that hands every outgoing message to the
        // sent queue.
        JobRunner runner = new JobRunner("cluster", "node", sent::add);
        RequestHandlerMessage<Request<Num>> origin = new RequestHandlerMessage<>();
        origin.setData(new Request<>("run-1", new Num(2), 1000));
        origin.setResponseDestination(new ResponseDestination());
        origin.getResponseDestination().setTopic("out");
        RequestContext<Request<Num>> ctx = new RequestContext<>(origin, null);
        // A copy of origin carrying a different request, run-0, so the failing run works on its
        // own message.
        RequestHandlerMessage<Request<Num>> failing = origin.clone(new RequestHandlerMessage<>(), new Request<>("run-0", new Num(0), 1000));

        // When the handler throws, the first message sent is already a result.
        runner.commonHandleRequest(failing.getData(), new RequestContext<>(failing, null), (request, c) -> {
            throw new IllegalStateException("boom");
        });
        assertEquals(Constants.URI_RESULT, TestKafka.next(sent).getUri());
        // Finishes after 6 s with run-1's value plus one: 2 gives 3.
        runner.commonHandleRequest(origin.getData(), ctx, (request, c) -> later(new Num(request.getData().value() + 1), 6000));

        Message heartBit = TestKafka.next(sent);
        assertEquals(Constants.URI_HEART_BIT, heartBit.getUri());
        assertEquals("run-1", ((JobResponse<?>) heartBit.getData()).getId());
        Message result = TestKafka.next(sent);
        assertEquals(Constants.URI_RESULT, result.getUri());
        assertEquals(MessageTypeEnum.RESPONSE, result.getMessageType());
        // The result nests two JobResponses: the outer one carries id and cluster, and the inner
        // one, in its response data, holds the handler's Num.
        JobResponse<?> jobResponse = (JobResponse<?>) result.getData();
        assertEquals(new Pair<>("run-1", "cluster"), new Pair<>(jobResponse.getId(), jobResponse.getClusterId()));
        JobResponse<?> inner = (JobResponse<?>) jobResponse.getResponse().getData();
        assertEquals(new Num(3), inner.getResponse().getData());
        // origin still holds its Request after the run, so the runner has not replaced the
        // request's data.
        assertInstanceOf(Request.class, origin.getData());
    }

    @Test
    void passiveIdRoundTripsAndBadIdsAreRefused() {
        // A name and number packed into a passive id parse back to the same pair; with a null
        // number only the name is checked.
        assertEquals(new Pair<>("sync", 42L), JobUtils.parsePassiveData(JobUtils.getPassiveId("sync", 42L)));
        assertEquals("sync", JobUtils.parsePassiveData(JobUtils.getPassiveId("sync", null)).getFirst());
        // Each of these malformed ids must be refused with IllegalArgumentException.
        for (String bad : new String[] {"sync", "a|b|1", "sync|x"}) {
            assertThrows(IllegalArgumentException.class, () -> JobUtils.parsePassiveData(bad));
        }
    }
}
