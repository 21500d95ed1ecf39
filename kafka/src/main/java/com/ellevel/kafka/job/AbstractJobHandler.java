/*
 * Turns each controller registered under a uri that starts with "job:" into a tracked job. The
 * body is parsed as a Request that wraps the original body type, and startAJob puts the job in a
 * shared list and runs the original controller. The outcome goes back as a JobResponse under the
 * "result" uri. While the list holds any job, one Timer ticks every 5 s and sends each job a
 * "heart_bit" reply once its request's interval has passed. runningJobs and timer are shared by
 * calling threads, the timer thread and completion callbacks, and every reply carries nodeId and
 * the inherited srcId.
 */
package com.ellevel.kafka.job;

import static com.ellevel.kafka.job.Constants.URI_HEART_BIT;
import static com.ellevel.kafka.job.Constants.URI_RESULT;

import com.ellevel.kafka.api.controller.AbstractKafkaRestController;
import com.ellevel.kafka.job.model.JobResponse;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.job.model.RunningJobData;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ForwardException;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJobHandler extends AbstractKafkaRestController {


    private static final Logger log = LoggerFactory.getLogger(AbstractJobHandler.class);
    /**
     * Identifies this node in every JobResponse it sends.
     */
    private String nodeId;

    /**
     * Non-null only while a heartbeat schedule is active; it is created and cleared under the
     * instance lock.
     */
    private Timer timer;

    /**
     * Holds jobs that have started and not finished; a copy-on-write list lets the timer iterate
     * it while other threads add and remove entries.
     */
    private List<RunningJobData> runningJobs = new CopyOnWriteArrayList<>();

    public AbstractJobHandler(ObjectMapper om
            , ProducerConf producerConf
            , ConsumerConf consumerConf
            , String nodeId) {

        super(om, producerConf, consumerConf);
        this.nodeId = nodeId;

    }

    @Override
    protected void setControllerMap(Map<String, Controller> controllerMap) {

        // A new map leaves the incoming one unchanged; every uri ends up in it, either as it was
        // or wrapped.
        Map<String, Controller> overrideMap = new HashMap<>();
        controllerMap.forEach((uri, controller) -> {

            // job uris are wrapped so they run as tracked jobs; the original stays reachable under "uncontrolled-"
            if (uri.startsWith("job:")) {
                log.warn("changing job uri handler {}", uri);
                overrideMap.put("uncontrolled-" + uri, controller);
                // The three branches differ only in where the body type comes from: a Class, a
                // JavaType, or otherwise a TypeReference. Each builds Request<thatType>, so the
                // parsed body carries the job's id and heartbeat interval around the original
                // data.
                if (controller.getClazz() != null) {

                    overrideMap.put(
                            uri,
                            new ControllerForJobHandler<>(
                                    om.getTypeFactory().constructParametricType(Request.class, controller.getClazz()),
                                    (request, ctx) -> {
                                        startAJob(request, ctx, controller);
                                        throw new ForwardException();
                                    }
                            )
                    );
                } else if (controller.getJavaType() != null) {
                    overrideMap.put(
                            uri,
                            new ControllerForJobHandler<>(
                                    om.getTypeFactory().constructParametricType(Request.class, controller.getJavaType()),
                                    (request, ctx) -> {
                                        startAJob(request, ctx, controller);
                                        throw new ForwardException();
                                    }
                            )
                    );
                } else {
                    overrideMap.put(
                            uri,
                            new ControllerForJobHandler<>(
                                    om.getTypeFactory().constructParametricType(Request.class,
                                            om.getTypeFactory().constructType(controller.getTypeReference().getType())),
                                    (request, ctx) -> {
                                        startAJob(request, ctx, controller);
                                        throw new ForwardException();
                                    }
                            )
                    );
                }
            } else {
                overrideMap.put(uri, controller);
            }

        });
        super.setControllerMap(overrideMap);
    }


    /**
     * For a Request body, the destination uri becomes "result" and the data and status are
     * rewrapped in a new Response, which is the one reply sent.
     */
    @Override
    protected <B> void handleResponse(RequestContext<B> ctx, Response<?> response) {


        // The path is chosen by the type of the origin's parsed data, so only bodies parsed as
        // Request, as the wrapped job uris produce, take it.
        if (ctx.getOrigin().getData() instanceof Request) {
            if (ctx.getOrigin().getResponseDestination() != null) {
                ctx.getOrigin().getResponseDestination().setUri(URI_RESULT);
            }

            Response res = new Response(response.getData());
            res.setStatus(response.getStatus());

            super.handleResponse(ctx, res);
            return;
        }
        super.handleResponse(ctx, response);
    }

    /**
     * Tags the outcome with the job's Request id, srcId and nodeId and sends it as a final result
     * rather than a heartbeat.
     */
    protected <T, R> void response(RequestContext<Request<T>> ctx, Response<R> response) {

        JobResponse<R> responseJobWrapper = new JobResponse<R>(ctx.getOrigin().getData().getId(), srcId, nodeId);
        responseJobWrapper.setResponse(response);
        response(ctx, responseJobWrapper, false);
    }

    protected <T, R> void response(RequestContext<Request<T>> ctx, JobResponse<R> responseJobWrapper, boolean isHeartBit) {
        Message<JobResponse<R>> responseMsg = ctx.getOrigin().clone(null);
        responseMsg.setResponseDestination(null);
        responseMsg.setUri(isHeartBit ? URI_HEART_BIT : URI_RESULT);
        // The check reads the origin's destination, not the reply's, which was set to null just
        // above. With no destination topic nothing is sent, for heartbeats and results alike.
        if (ctx.getOrigin().getResponseDestination() == null || ctx.getOrigin().getResponseDestination().getTopic() == null || ctx.getOrigin().getResponseDestination().getTopic().isEmpty()) {
            return;
        }

        responseMsg.setMessageType(MessageTypeEnum.RESPONSE);
        responseMsg.setData(responseJobWrapper);
        sendMessageResponse(ctx, responseMsg);

    }

    /**
     * A heartbeat carries the job id, srcId and nodeId but no response.
     */
    public <T> void sendHeartBit(RequestContext<Request<T>> ctx) {

        JobResponse<?> jobResponse = new JobResponse(ctx.getOrigin().getData().getId(), srcId, nodeId);
        response(ctx, jobResponse, true);
    }


    /**
     * Once the job is removed, later timer ticks no longer send heartbeats for it.
     */
    private <T> void finishAJobSuccess(RunningJobData<T> data, RequestContext<Request<T>> context, Object result) {
        runningJobs.remove(data);
        response(context, new Response(result));
    }

    private <T> void finishAJobFail(RunningJobData<T> data, RequestContext<Request<T>> context, Throwable e) {
        runningJobs.remove(data);
        // A GeneralException keeps its own response status; any other Throwable gets a status by
        // being wrapped through GeneralException.source.
        if (e instanceof GeneralException) {
            response(context, new Response(((GeneralException) e).getResponseStatus()));
        } else {
            response(context, new Response(new GeneralException().source(e).getResponseStatus()));
        }

    }

    /**
     * Registers the job, makes sure the heartbeat timer runs, then calls the controller on this
     * thread. A CompletionStage result is reported when it completes and any other value at once.
     * A synchronous exception is reported as the job's failure.
     */
    public <T> void startAJob(Request<T> request, RequestContext<Request<T>> ctx, Controller jobRunner) {

        log.info("{} start running a jon with request {}", ctx.getId(), request);

        // The entry holds the context so the timer can address heartbeats to this job's caller.
        RunningJobData<T> data = new RunningJobData<>(ctx.getId(), request);
        data.setContext(ctx);

        // Creating the timer and adding the job under the lock means two first jobs arriving
        // together still start only one timer, and a timer that ends has no job left behind.
        synchronized (this) {
            if (timer == null) {
                timer = new Timer();
                // The first tick comes 5000 ms after creation and the rest every 5000 ms after
                // that, so heartbeat timing is only as fine as 5 s.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (AbstractJobHandler.this) {
                            // An empty list at a tick cancels and clears the timer, and the next
                            // startAJob then creates a new one.
                            if (runningJobs.isEmpty()) {
                                timer.cancel();
                                timer = null;
                            }
                        }


                        // Each job beats to its own caller at its own request's interval. The check
                        // is a strict >, so with 5000 ms ticks and a 10000 ms interval, a job
                        // created with the timer first beats at the 15 s tick.
                        runningJobs.forEach(job -> {
                            long now = System.currentTimeMillis();
                            // A lastHeartBitAt of zero marks a job that has not yet sent a
                            // heartbeat, so the interval is measured from its creation time
                            // instead.
                            if (job.getLastHeartBitAt() == 0) {
                                if (now - job.getCreatedAt() > job.getRequest().getHeartBit()) {
                                    sendHeartBit(job.getContext());
                                    job.setLastHeartBitAt(now);
                                }
                            } else {
                                // After a heartbeat the gap restarts from that heartbeat. With a
                                // 10000 ms interval and a heartbeat at the 15 s tick, the 25 s
                                // tick finds exactly 10000 ms and skips, so the next heartbeat
                                // comes at 30 s.
                                if (now - job.getLastHeartBitAt() > job.getRequest().getHeartBit()) {
                                    sendHeartBit(job.getContext());
                                    job.setLastHeartBitAt(now);
                                }
                            }
                        });
                    }
                }, 5000, 5000);
            }
            runningJobs.add(data);
        }
        log.info("{} total job running is {}", ctx.getId(), runningJobs.size());
        Object output;
        try {
            // The original controller gets the Request's inner data, not the Request, along with
            // the job's context, and runs on the thread that called startAJob.
            output = jobRunner.getController().apply(request.getData(), ctx);
        } catch (Exception e) {
            log.error("{} error while running job {}", ctx.getId(), request, e);
            finishAJobFail(data, ctx, e);
            return;
        }

        // A CompletionStage is finished from its handle callback, on the thread that completes the
        // stage; startAJob has returned by then unless the stage was already complete.
        if (output instanceof CompletionStage) {
            ((CompletionStage) output).handle((result, error) -> {
                if (error != null) {
                    log.error("{} finish running job with error", ctx.getId(), error);
                    finishAJobFail(data, ctx, (Throwable) error);
                } else {
                    log.error("{} finish running job with success {}", ctx.getId(), result);
                    finishAJobSuccess(data, ctx, result);
                }
                return null;
            });
        } else {
            log.error("{} finish running job with success {}", ctx.getId(), output);
            finishAJobSuccess(data, ctx, output);
        }


    }


    @Override
    protected <B> RequestContext<B> createContext(RequestHandlerMessage<B> msg, ConsumerRecord<String, String> record) {
        return new RequestContext<>(msg, record);
    }


}
