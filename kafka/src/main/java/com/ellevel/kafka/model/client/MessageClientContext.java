/*
 * Builds an outgoing message lazily. Both constructors fill a Message builder with the topic's
 * uri, body, transaction id, rId and source id. The first getMessage call stamps a process-wide
 * counter value as the message id and caches the built Message. Changes made through getMsgBuilder
 * after that first call are not seen by later getMessage calls.
 */
package com.ellevel.kafka.model.client;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.model.kafka.Message;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageClientContext<B> implements IMessageContext<B> {

    /**
     * Shared by every instance, so ids run across all contexts in the JVM: the first message built
     * gets "1", the next "2".
     */
    protected static AtomicInteger msgId = new AtomicInteger(0);

    protected Message.MessageBuilder<B> msgBuilder;
    protected Message<B> message;
    protected String rawMessage;
    protected final String topic;


    public MessageClientContext(String topic, String uri, B body, String txtId, String rid, String srcId) {
        this.topic = topic;
        msgBuilder = Message.<B>builder().uri(uri).data(body).transactionId(txtId)
                .rId(rid)
                .sourceId(srcId);
    }

    /**
     * Reuses the transaction id and rId of the incoming context so the new message stays in the
     * same transaction; currentContext and its message must be non-null.
     */
    public MessageClientContext(String topic, String uri, B body, String srcId, IMessageContext<?> currentContext) {
        this.topic = topic;
        msgBuilder = Message.<B>builder().uri(uri).data(body).transactionId(currentContext.getMessage().getTransactionId())
                .rId(currentContext.getMessage().getRId())
                .sourceId(srcId);
    }

    @Override
    public Message<B> getMessage() {
        // The counter is drawn only on the first call, so repeated calls return the same instance
        // and use up no further ids.
        if (message == null) {
            msgBuilder.messageId(msgId.incrementAndGet() + "");
            message = msgBuilder.build();
        }
        return message;
    }

    public Message.MessageBuilder<B> getMsgBuilder() {
        return msgBuilder;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }

    public String getTopic() {
        return topic;
    }
}
