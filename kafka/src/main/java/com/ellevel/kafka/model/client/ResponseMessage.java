/*
 * A Message whose data is a Response, read from JSON by ResponseMessageDeserializer. Both clone
 * methods pass a fresh ResponseMessage to Message's clone helpers so the copy keeps this subclass.
 * The second passes a Response of another type.
 */
package com.ellevel.kafka.model.client;

import com.ellevel.model.kafka.Message;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import lombok.Data;
import lombok.ToString;

@JsonDeserialize(using = ResponseMessageDeserializer.class)
@Data
@ToString(callSuper = true)
public class ResponseMessage<T> extends Message<Response<T>> {

    @Override
    public ResponseMessage<T> clone() {
        return super.clone(new ResponseMessage<>());
    }

    public <R> ResponseMessage<R> clone(Response<R> data) {
        return super.clone(new ResponseMessage<>(), data);
    }
}
