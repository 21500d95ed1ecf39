/*
 * Reads a ResponseMessage from JSON token by token, passing header fields to setters and typing
 * the data field by messageId. The static getClassFromMessageId lookup maps a messageId to the
 * Response type to build. objectMapper converts data that came before messageId. Both must be set
 * before parsing for data to be typed. With no lookup, data stays as Jackson's untyped maps and
 * lists, and a lookup that returns null raises NotFoundException.
 */
package com.ellevel.kafka.model.client;

import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.IOException;
import java.util.function.Function;

public class ResponseMessageDeserializer extends StdDeserializer<ResponseMessage> {

    /**
     * Static, so one lookup serves every deserializer; when null, data is never typed.
     */
    public static Function<String, TypeReference<Response<?>>> getClassFromMessageId;
    /**
     * Used only to convert data already read as untyped values, so it must be non-null whenever
     * data comes before messageId and a lookup is set.
     */
    public static ObjectMapper objectMapper;

    protected ResponseMessageDeserializer() {
        super(ResponseMessage.class);
    }

    @Override
    public ResponseMessage deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        final ResponseMessage message = new ResponseMessage();
        String currentFieldName = null;
        // Moves off the current token, normally the object's start, so the loop begins at the
        // first field name.
        JsonToken currentToken = jsonParser.nextToken();
        // data read before messageId is known is kept untyped and converted once messageId arrives
        boolean setData = false;
        // Runs until the parser is closed, visiting every token; only FIELD_NAME tokens are acted
        // on, and names not matched below set nothing.
        while (!jsonParser.isClosed()) {
            if (currentToken == JsonToken.FIELD_NAME) {
                currentFieldName = jsonParser.getCurrentName();
                // Advances to the value so each branch can check its token type and read from the
                // value's position.
                final JsonToken nextValueToken = jsonParser.nextToken();
                if (Message.Fields.messageType.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_STRING) {
                        // valueOf needs the exact constant name; any other string throws
                        // IllegalArgumentException and ends parsing.
                        message.setMessageType(MessageTypeEnum.valueOf(_parseString(jsonParser, deserializationContext)));
                    } else if (nextValueToken == JsonToken.VALUE_NULL) {
                        message.setMessageType(null);
                    }
                } else if (Message.Fields.sourceId.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_STRING) {
                        message.setSourceId(_parseString(jsonParser, deserializationContext));
                    } else if (nextValueToken == JsonToken.VALUE_NULL) {
                        message.setSourceId(null);
                    }
                } else if (Message.Fields.transactionId.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_STRING) {
                        message.setTransactionId(_parseString(jsonParser, deserializationContext));
                    } else if (nextValueToken == JsonToken.VALUE_NULL) {
                        message.setTransactionId(null);
                    }
                } else if (Message.Fields.messageId.equals(currentFieldName)) {
                    message.setMessageId(_parseString(jsonParser, deserializationContext));
                    // Late typing: {"data":{...},"messageId":"7"} first stores data as a map, then
                    // here the lookup for "7" supplies the Response type and objectMapper converts
                    // the map into it.
                    if (setData) {
                        if (getClassFromMessageId != null) {
                            final TypeReference<Response<?>> typeRef = getClassFromMessageId.apply(message.getMessageId());
                            if (typeRef == null) {
                                throw new NotFoundException(message.getMessageId());
                            }
                            message.setData(objectMapper.convertValue(message.getData(), typeRef));
                        }
                    }
                } else if (Message.Fields.uri.equals(currentFieldName)) {
                    message.setUri(_parseString(jsonParser, deserializationContext));
                } else if (Message.Fields.responseDestination.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_NULL) {
                        message.setResponseDestination(null);
                    } else {
                        // Hands the nested object to Jackson's usual ResponseDestination
                        // deserialization, which consumes the whole object.
                        message.setResponseDestination(deserializationContext.readValue(jsonParser, ResponseDestination.class));
                    }
                } else if (Message.Fields.t.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_NULL) {
                        // A null t is stored as 0 rather than read as a long.
                        message.setT(0);
                    } else {
                        message.setT(_parseLongPrimitive(jsonParser, deserializationContext));
                    }
                } else if (Message.Fields.data.equals(currentFieldName)) {
                    if (nextValueToken == JsonToken.VALUE_NULL) {
                        message.setData(null);
                    } else {
                        // Early typing: with {"messageId":"7","data":{...}} the data is read
                        // straight into the type the lookup returns for "7", with no untyped step.
                        if (message.getMessageId() != null && getClassFromMessageId != null) {
                            final TypeReference<Response<?>> typeRef = getClassFromMessageId.apply(message.getMessageId());
                            if (typeRef == null) {
                                throw new NotFoundException(message.getMessageId());
                            }
                            message.setData(deserializationContext.readValue(jsonParser, deserializationContext.getTypeFactory().constructType(typeRef)));
                        } else {
                            // Flags the data as untyped so a later messageId field converts it; if
                            // no messageId follows, data stays as read.
                            setData = true;
                            message.setData(deserializationContext.readValue(jsonParser, Object.class));
                        }
                    }
                }
            }
            currentToken = jsonParser.nextToken();
        }
        return message;
    }

    /**
     * Unchecked error holding the messageId that has no Response type mapped; equality compares
     * only msgId and ignores the exception's own state.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    @AllArgsConstructor
    public static class NotFoundException extends RuntimeException {
        private String msgId;

        @Override
        public String getMessage() {
            return "no mapping for messageId: " + msgId;
        }
    }
}
