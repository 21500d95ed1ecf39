/*
 * Decodes a request in two steps. The whole JSON tree is read, its data field removed and the rest
 * bound as a plain Message. The data is then bound to the type registered for that message's uri.
 * The uri-to-type table and the fallback type are static, so every instance sees them. All writes
 * and lookups go through the class lock.
 */
package com.ellevel.kafka.model.controller;

import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Server-side twin of ResponseMessageDeserializer: the data is typed from the uri, whichever of
 * the two comes first, and from the default type for uris that have none.
 */
public class RequestHandlerMessageDeserializer extends StdDeserializer<RequestHandlerMessage> {

    public static ObjectMapper objectMapper;
    private static final Map<String, Type> classMap = new HashMap<>();
    /**
     * With Object as the fallback, data for an unregistered uri decodes to Jackson's generic maps,
     * lists and scalars.
     */
    private static Type defaultClass = Object.class;

    protected RequestHandlerMessageDeserializer() {
        super(RequestHandlerMessage.class);
    }

    public static synchronized void addClassMap(String uri, Type type) {
        classMap.put(uri, type);
    }

    public static void addClassMap(String uri, TypeReference<?> typeReference) {
        addClassMap(uri, typeReference.getType());
    }

    public static synchronized void addDefaultClass(Type type) {
        defaultClass = type;
    }

    public static void addDefaultClass(TypeReference<?> typeReference) {
        addDefaultClass(typeReference.getType());
    }

    /**
     * Synchronized like the writers, because the HashMap is filled from other threads.
     */
    private static synchronized Type typeOf(String uri) {
        return classMap.getOrDefault(uri, defaultClass);
    }

    @Override
    public RequestHandlerMessage deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        final ObjectNode node = jsonParser.readValueAsTree();
        // Data can only be typed once the uri is known, so it is taken out before the envelope is
        // bound. This works whether "data" or "uri" comes first in the JSON.
        final JsonNode data = node.remove(Message.Fields.data);
        final Message<?> message = deserializationContext.readTreeAsValue(node, Message.class);
        Object body = null;
        // Missing data and JSON null both leave the body null.
        if (data != null && !data.isNull()) {
            body = deserializationContext.readTreeAsValue(data,
                    deserializationContext.getTypeFactory().constructType(typeOf(message.getUri())));
        }
        // from copies every envelope field and sets the typed body as data.
        return RequestHandlerMessage.from(message, body);
    }
}
