/*
 * Marks an envelope as a plain message or as a response.
 */
package com.ellevel.model.kafka;

public enum MessageTypeEnum {
    MESSAGE,
    RESPONSE
}
