package com.ellevel.kafka.job.model;

import com.ellevel.model.responses.Response;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A job's heartbeat or result, naming the job and the node that runs it.
 */
@Data
@NoArgsConstructor
public class JobResponse<R> {
    private String id;
    private String clusterId;
    private String nodeId;
    private Response<R> response;

    public JobResponse(String id, String clusterId, String nodeId) {
        this.id = id;
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }
}
