package com.ellevel.model.kafka;

import lombok.Data;

/**
 * Where the reply to a request goes: its topic, and the uri it carries there.
 */
@Data
public class ResponseDestination {
    private String topic;
    private String uri;
}
