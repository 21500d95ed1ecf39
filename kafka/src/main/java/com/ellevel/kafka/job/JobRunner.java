/*
 * Tracks jobs and reports on them the way AbstractJobHandler does, but as a plain object: callers
 * route requests into commonHandleRequest, and every reply leaves through the Consumer<Message>
 * given to the constructor. Running jobs sit in a shared copy-on-write list. A Timer created under
 * the instance lock checks them every 5 s while the list is non-empty. Each reply is a clone of
 * the origin message that carries a JobResponse tagged with the request id, clusterId and nodeId,
 * under the heart_bit or result uri.
 */
package com.ellevel.kafka.job;

import static com.ellevel.kafka.job.Constants.URI_HEART_BIT;
import static com.ellevel.kafka.job.Constants.URI_RESULT;

import com.ellevel.kafka.job.model.JobResponse;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.job.model.RunningJobData;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.responses.Response;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner {

    private static final Logger log = LoggerFactory.getLogger(JobRunner.class);

    private final String clusterId;
    private final String nodeId;
    private Timer timer;


    private final List<RunningJobData> runningJobs = new CopyOnWriteArrayList<>();

    /**
     * Delivers each reply; exceptions it throws are logged and dropped in response(Message,
     * Response, boolean).
     */
    private final Consumer<Message> responseMessage;


    public JobRunner(String clusterId, String nodeId, Consumer<Message> responseMessage) {

        this.clusterId = clusterId;
        this.nodeId = nodeId;
        this.responseMessage = responseMessage;
    }


    /**
     * Always returns true; the job's outcome is reported only through reply messages. If the
     * processor throws synchronously, the job is removed and reported as failed.
     */
    public <T, R> Object commonHandleRequest(Request<T> request, RequestContext<Request<T>> ctx, BiFunction<Request<T>, RequestContext<Request<T>>, R> processor) {
        log.info("{} start job {} {}", ctx.getId(), ctx.getOrigin().getUri(), request);

        RunningJobData<T> data = new RunningJobData<>(ctx.getId(), request);
        data.setContext(ctx);
        // The timer is created with the first job and cancels itself once the list is empty; both
        // happen under the lock, with the job added, so no job is left without a timer.
        synchronized (this) {
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (JobRunner.this) {
                            if (runningJobs.isEmpty()) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                        // Each job beats to its own origin message at its own request's interval.
                        runningJobs.forEach(job -> {
                            long now = System.currentTimeMillis();
                            // The schedule matches AbstractJobHandler's. With 5000 ms ticks and a
                            // 3000 ms interval, a job created along with the timer sends
                            // heartbeats at 5 s and again at 10 s, since each 5000 ms gap exceeds
                            // 3000.
                            if (job.getLastHeartBitAt() == 0) {
                                if (now - job.getCreatedAt() > job.getRequest().getHeartBit()) {
                                    // The heartbeat is addressed from the origin Message kept in
                                    // the job's context.
                                    sendHeartBit(job.getContext().getOrigin());
                                    job.setLastHeartBitAt(now);
                                    log.info("{} send heartbit", job.getId());
                                }
                            } else {
                                if (now - job.getLastHeartBitAt() > job.getRequest().getHeartBit()) {
                                    sendHeartBit(job.getContext().getOrigin());
                                    job.setLastHeartBitAt(now);
                                    log.info("{} send heartbit", job.getId());
                                }
                            }
                        });
                    }
                }, 5000, 5000);
            }
            runningJobs.add(data);
        }
        R output;
        try {
            // Unlike startAJob in AbstractJobHandler, the processor receives the whole Request,
            // not only its data.
            output = processor.apply(request, ctx);
        } catch (Exception e) {
            log.error("{} job finished but fail", ctx.getId(), e);
            // The failure reply goes out before the job is removed, so a timer tick in between can
            // still send a heartbeat for it.
            finishAJobFail(request, ctx.getOrigin(), e);
            runningJobs.remove(data);
            return true;
        }

        if (output instanceof CompletionStage) {
            ((CompletionStage) output).handle((result, error) -> {
                if (error != null) {
                    log.error("{} job finished but fail", ctx.getId(), error);
                    finishAJobFail(request, ctx.getOrigin(), (Throwable) error);
                } else {
                    log.info("{} job finished successfully: {}", ctx.getId(), result);
                    finishAJobSuccess(request, ctx.getOrigin(), result);
                }
                runningJobs.remove(data);
                return null;
            });
        } else {
            log.info("{} job finished successfully: {}", ctx.getId(), output);
            finishAJobSuccess(request, ctx.getOrigin(), output);
            runningJobs.remove(data);
        }


        return true;

    }

    /**
     * Sets the uri of the origin's response destination to "result". The result becomes the
     * Response inside a JobResponse, which is wrapped once more in a Response when sent.
     */
    protected void response(Message message, Object data) {
        // The origin's data is cast to Request for its id; a message whose data is not a Request
        // fails with ClassCastException.
        Request request = (Request) message.getData();


        if (message.getResponseDestination() != null) {
            message.getResponseDestination().setUri(URI_RESULT);
        }
        JobResponse<Object> response = new JobResponse<Object>(request.getId(), clusterId, nodeId);

        response.setResponse(new Response(data));

        // With no response destination nothing is sent; the next method also drops the reply when
        // the destination has no topic.
        if (message.getResponseDestination() != null) {
            response(message, new Response(response), false);
        }
    }

    /**
     * The reply is a copy of the message with its uri, type and data replaced, so the origin keeps
     * its Request for the next heartbeat or the result.
     */
    protected void response(Message message, Response response, boolean isHeartBit) {
        Request request = (Request) message.getData();
        message = message.clone(request);

        if (message.getResponseDestination() != null) {
            // Both the message uri and its destination's uri become heart_bit or result; without a
            // destination both stay as they were, and the check below then returns.
            message.setUri(isHeartBit ? URI_HEART_BIT : URI_RESULT);
            message.getResponseDestination().setUri(isHeartBit ? URI_HEART_BIT : URI_RESULT);
        }


        JobResponse<?> res = new JobResponse<>(request.getId(), clusterId, nodeId);
        res.setResponse(response);
        // A missing or empty topic ends the call with nothing sent and nothing logged.
        if (message.getResponseDestination() == null || message.getResponseDestination().getTopic() == null || message.getResponseDestination().getTopic().isEmpty()) {
            return;
        }

        message.setMessageType(MessageTypeEnum.RESPONSE);
        message.setData(res);

        // Send errors are logged and not rethrown, so a failing send cannot end the timer's thread
        // or break a completion callback.
        try {
            responseMessage.accept(message);
        } catch (Exception e) {
            log.error("error while sending out response", e);
        }


    }

    /**
     * A heartbeat wraps a null Response in the JobResponse.
     */
    public void sendHeartBit(Message message) {

        response(message, null, true);
    }


    private <T> void finishAJobSuccess(Request<T> request, Message orgMessage, Object result) {
        response(orgMessage, result);
    }

    /**
     * The Throwable itself becomes the data of the Response sent as the result.
     */
    private <T> void finishAJobFail(Request<T> request, Message orgMessage, Throwable e) {
        response(orgMessage, e);

    }


}
