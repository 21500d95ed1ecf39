/*
 * Pairs a Message with a Kafka ConsumerRecord of string keys and values, and exposes both along
 * with the message id.
 */
package com.ellevel.kafka.model.stream;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.model.kafka.Message;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class StreamContext<T> implements IMessageContext<T> {

    private final Message<T> message;
    private final ConsumerRecord<String, String> record;
    private final String id;

    public StreamContext(Message<T> message, ConsumerRecord<String, String> record) {
        this.message = message;
        this.record = record;
        // The id is read once here, so a null message throws NullPointerException at construction
        // rather than on a later getId call.
        this.id = message.getMessageId();
    }

    @Override
    public Message<T> getMessage() {
        return message;
    }

    public ConsumerRecord<String, String> getRecord() {
        return this.record;
    }

    @Override
    public String getId() {
        return id;
    }
}
