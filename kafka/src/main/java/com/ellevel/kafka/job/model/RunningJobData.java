package com.ellevel.kafka.job.model;

import com.ellevel.kafka.model.controller.RequestContext;

import lombok.Data;

/**
 * model to store running job in memory
 */
@Data
public class RunningJobData<T> {
    private String id;
    private Request<T> request;
    private long createdAt;
    private long lastHeartBitAt;
    /**
     * The job's own request, which its heartbeats answer.
     */
    private RequestContext<Request<T>> context;

    public RunningJobData(String id, Request<T> request) {
        // createdAt is stamped at construction; lastHeartBitAt stays 0 until it is set.
        this.createdAt = System.currentTimeMillis();
        this.id = id;
        this.request = request;
    }
}
