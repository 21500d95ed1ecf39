package com.ellevel.kafka.job.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A job's request: its id, its input, and how often in ms the server reports that it still runs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Request<T> {
    private String id;
    private T data;
    private long heartBit;
}
