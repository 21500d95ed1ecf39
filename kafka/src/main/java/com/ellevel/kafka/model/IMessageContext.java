/*
 * Exposes a message and uses its transaction id as the context id.
 */
package com.ellevel.kafka.model;

import com.ellevel.model.kafka.Message;

public interface IMessageContext<B> {
    Message<B> getMessage();

    default String getId() {
        return getMessage().getTransactionId();
    }
}
