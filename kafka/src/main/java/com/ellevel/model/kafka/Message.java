package com.ellevel.model.kafka;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * The envelope every part sends as JSON, without its null fields. The reply to a request keeps its
 * transaction and message ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class Message<B> {
    private MessageTypeEnum messageType;
    private String sourceId;
    private String transactionId;
    private String messageId;
    private String uri;
    private ResponseDestination responseDestination;
    private long t;
    private B data;
    private String rId;
    /**
     * Due time in ms; a request still unhandled after it is ignored.
     */
    private Long et;
    /**
     * The record key; null lets the sender choose one.
     */
    private String messageKey;
    private String spanId;
    private String tracerId;

    @Override
    public Message<B> clone() {
        return clone(new Message<>());
    }

    /**
     * Copies this message, data included, into newItem.
     */
    protected <M extends Message<B>> M clone(M newItem) {
        return clone(newItem, data);
    }

    /**
     * Copies this message into newItem, with the given data in place of its own.
     */
    public <D, M extends Message<D>> M clone(M newItem, D data) {
        newItem.setMessageType(messageType);
        newItem.setSourceId(sourceId);
        newItem.setTransactionId(transactionId);
        newItem.setMessageId(messageId);
        newItem.setUri(uri);
        newItem.setResponseDestination(responseDestination);
        newItem.setT(t);
        newItem.setData(data);
        newItem.setRId(rId);
        newItem.setEt(et);
        newItem.setMessageKey(messageKey);
        newItem.setSpanId(spanId);
        newItem.setTracerId(tracerId);
        return newItem;
    }

    public <D> Message<D> clone(D data) {
        return clone(new Message<>(), data);
    }
}
