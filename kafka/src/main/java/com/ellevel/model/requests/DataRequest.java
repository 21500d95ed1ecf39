package com.ellevel.model.requests;

import lombok.Data;

/**
 * Base for request bodies that carry their own request id.
 */
@Data
public class DataRequest {
    private String rid;
}
