/*
 * Serves requests that arrive over Kafka on the topic named by the producer's cluster id. handle
 * parses each record into a RequestHandlerMessage, builds a context through the subclass's
 * createContext and runs process. process drops expired messages, picks a Controller by uri or
 * falls back to the default, applies it, and turns a value, a future or an exception into a
 * RESPONSE message. That message is sent to the request's response destination. setControllerMap
 * registers each uri's body type with the shared deserializer and announces the uris on the
 * service-registry topic, right away and then every five minutes.
 */
package com.ellevel.kafka.api.controller;

import com.ellevel.kafka.consumer.ConsumerHandler;
import com.ellevel.kafka.consumer.ThreadedKafkaConsumer;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ForwardException;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.ServerApiMetaData;
import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.IUriBuilder;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.kafka.model.controller.RequestHandlerMessageDeserializer;
import com.ellevel.kafka.model.controller.UriParsingException;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.exceptions.UriNotFoundException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.responses.Response;
import com.ellevel.model.utils.ServiceUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;

@Slf4j
public abstract class AbstractKafkaRestController implements ConsumerHandler<String, String> {

    public static final String SERVICE_REGISTRY_TOPIC = "service-registry";
    public static final String SERVICE_REGISTRY_URI = "admin:/serviceRegistry";

    protected final String srcId;
    protected KafkaProducer<String, String> producer;
    protected ThreadedKafkaConsumer<String, String> consumer;
    protected Map<String, Controller> controllerMap;
    protected Controller defaultController;
    /**
     * Announced to the registry topic. Its cluster and node ids are set in the constructor, and
     * its uri list is filled by setControllerMap.
     */
    protected ServerApiMetaData serverApiMetaData = new ServerApiMetaData();
    /**
     * Null means the decision is left to sendServiceRegistry, which reads an environment variable
     * once. A value set through setEnableServiceRegistry beforehand takes precedence.
     */
    protected Boolean enableServiceRegistry = null;
    protected Timer timer = null;
    protected ObjectMapper om;

    public AbstractKafkaRestController(ObjectMapper om, ProducerConf producerConf, ConsumerConf consumerConf) {
        this.om = om;
        // The deserializer's mapper is static, so the most recently built controller's mapper is
        // used by all of them.
        RequestHandlerMessageDeserializer.objectMapper = om;
        this.srcId = producerConf.getClusterId();
        if (producerConf.getProducerProperties() == null) {
            producerConf.setProducerProperties(new Properties());
        }
        producerConf.getProducerProperties().put("batch.size", "1");
        producer = new KafkaProducer<>(producerConf.getKafkaServers(), producerConf.getClusterId(), producerConf.getProducerProperties(), true);

        if (consumerConf.getConsumerProperties() == null) {
            consumerConf.setConsumerProperties(new Properties());
        }
        // Requests are consumed from a topic whose name is the producer's cluster id, the same
        // value later sent as each reply's sourceId.
        consumer = new ThreadedKafkaConsumer<>(consumerConf.getKafkaServers(), consumerConf.getClusterId(), Collections.singletonList(srcId),
                consumerConf.getConsumerProperties(), this, consumerConf.getMaxThread());

        serverApiMetaData.setClusterId(srcId);
        serverApiMetaData.setNodeId(producerConf.getNodeId());
    }

    /**
     * The (request, context) parameters match a controller function, so setControllerMap can
     * register this method for the registry uri.
     */
    public ServerApiMetaData getMetadata(Object request, RequestContext<Object> ctx) {
        return this.serverApiMetaData;
    }

    protected void setEnableServiceRegistry(boolean value) {
        this.enableServiceRegistry = value;
    }

    /**
     * The fallback controller's body type is registered so that messages whose uri has no mapping
     * can still be parsed. A class takes precedence, then a JavaType, then a TypeReference.
     */
    protected void setDefaultController(Controller controller) {
        this.defaultController = controller;
        if (controller.getClazz() != null) {
            RequestHandlerMessageDeserializer.addDefaultClass(controller.getClazz());
        } else if (controller.getJavaType() != null) {
            RequestHandlerMessageDeserializer.addDefaultClass(controller.getJavaType());
        } else {
            RequestHandlerMessageDeserializer.addDefaultClass(controller.getTypeReference());
        }
    }

    /**
     * The map is modified in place: the registry uri is added to the caller's map before every uri
     * is registered.
     */
    protected void setControllerMap(Map<String, Controller> controllerMap) {
        this.controllerMap = controllerMap;
        this.controllerMap.put(SERVICE_REGISTRY_URI, new Controller<>(Object.class, this::getMetadata));
        serverApiMetaData.setNodeId(ServiceUtil.nodeIdDefault(serverApiMetaData.getNodeId()));
        this.controllerMap.forEach((k, v) -> {
            serverApiMetaData.getUris().add(k);
            if (v.getClazz() != null) {
                RequestHandlerMessageDeserializer.addClassMap(k, v.getClazz());
            } else if (v.getJavaType() != null) {
                RequestHandlerMessageDeserializer.addClassMap(k, v.getJavaType());
            } else {
                RequestHandlerMessageDeserializer.addClassMap(k, v.getTypeReference());
            }
        });
        sendServiceRegistry();
    }

    public void sendServiceRegistry() {
        // The service registry is disabled only when the variable equals "true" in any case. An
        // unset variable leaves it enabled.
        if (enableServiceRegistry == null) {
            enableServiceRegistry = !"true".equalsIgnoreCase(System.getenv("TRADEX_ENV_DISABLE_SERVICE_REGISTRY"));
        }
        log.info("enableServiceRegistry {}", enableServiceRegistry);
        if (enableServiceRegistry) {
            // The timer is created only once, so repeated calls do not stack periodic tasks. Its
            // first run comes after 300000 ms, and the direct send below covers startup.
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            Message<ServerApiMetaData> msg = new Message<>();
                            msg.setMessageType(MessageTypeEnum.MESSAGE);
                            msg.setUri("/serviceRegistryUpdate");
                            msg.setData(serverApiMetaData);
                            // These registry records carry no key, and they are written with the
                            // deserializer's static mapper rather than om.
                            producer.send(new ProducerRecord<String, String>(SERVICE_REGISTRY_TOPIC,
                                    RequestHandlerMessageDeserializer.objectMapper.writeValueAsString(msg)));
                        } catch (Exception e) {
                            log.error("fail to register service", e);
                        }
                    }
                }, 1000 * 60 * 5, 1000 * 60 * 5);
            }
            try {
                Message<ServerApiMetaData> msg = new Message<>();
                msg.setMessageType(MessageTypeEnum.MESSAGE);
                msg.setUri("/serviceRegistryUpdate");
                msg.setData(serverApiMetaData);
                producer.send(new ProducerRecord<String, String>(SERVICE_REGISTRY_TOPIC,
                        RequestHandlerMessageDeserializer.objectMapper.writeValueAsString(msg)));
            } catch (Exception e) {
                log.error("fail to register service", e);
            }
        }

    }

    @Override
    public void handle(ConsumerRecord<String, String> record) {
        log.info("receive msg: {} with key {}", record.value(), record.key());
        RequestHandlerMessage<?> msg = null;
        try {
            // A UriParsingException leads to an error reply. Any other parse failure is only
            // logged, leaving msg null so nothing is processed.
            msg = parseReceivedMsg(record.value());
        } catch (UriParsingException e) {
            handleUriParsingException(e, record);
        } catch (Exception e) {
            log.error("fail to parse message {}", record.value());
        }
        if (msg != null) {
            processWithErrorControl(createContext(msg, record));
        }
    }

    protected abstract <B> RequestContext<B> createContext(RequestHandlerMessage<B> msg,
            ConsumerRecord<String, String> record);

    protected void handleUriParsingException(UriParsingException e, ConsumerRecord<String, String> record) {
        // An error reply is possible only when the record was parsed at least as a plain Message
        // and named a response destination.
        if (e.getMsg() != null) {
            if (e.getMsg().getResponseDestination() != null) {
                Message<?> responseMessage = Message.builder()
                        .transactionId(e.getMsg().getTransactionId())
                        .messageId(e.getMsg().getMessageId())
                        .uri(e.getMsg().getResponseDestination().getUri())
                        .data(new Response<>(e.getResponseStatus())).build();
                try {
                    String responseStr = om.writeValueAsString(responseMessage);
                    log.error("{}__{} send response {}", responseMessage.getTransactionId(),
                            responseMessage.getMessageId(), responseStr);
                    producer.send(
                            new ProducerRecord<String, String>(e.getMsg().getResponseDestination().getTopic(),
                                    responseMessage.getMessageKey(), responseStr));
                } catch (JsonProcessingException ex) {
                    log.error("cannot convert object to json, {}", responseMessage);
                }
            }
        } else {
            log.error("cannot convert object to json, {}", record.value());
        }
    }

    /**
     * Parsing has two steps. If the full request parse fails, a plain Message parse recovers the
     * ids needed for an error reply. If that also fails, the exception carries null.
     */
    protected RequestHandlerMessage<?> parseReceivedMsg(String msg) {
        try {
            return om.readValue(msg, RequestHandlerMessage.class);
        } catch (Exception e) {
            log.error("fail to parse message {}", msg, e);
            Message<?> message;
            try {
                message = om.readValue(msg, Message.class);
            } catch (Exception ex) {
                log.error("fail to parse message to message base too {}", msg, e);
                throw new UriParsingException(null);
            }
            throw new UriParsingException(message);
        }
    }

    protected <B> boolean filterDueDate(RequestContext<B> ctx) {
        // A message with no et never expires. Otherwise it is kept while the current time is at
        // most et, so et=1000 keeps it at 1000 and drops it at 1001.
        return ctx.getMessage().getEt() == null
                || System.currentTimeMillis() - ctx.getMessage().getEt() <= 0;
    }

    /**
     * Without a response destination topic, no reply is sent, neither a result nor an error.
     */
    protected <B> boolean filterResponseDestination(RequestContext<B> ctx) {
        return ctx.getMessage().getResponseDestination() != null
                && ctx.getMessage().getResponseDestination().getTopic() != null;
    }

    protected <B> void processWithErrorControl(RequestContext<B> ctx) {
        try {
            // Exceptions thrown here, such as UriNotFoundException when neither a mapping nor a
            // default controller exists, become error replies.
            process(ctx);
        } catch (Exception e) {
            handleResult(ctx, e);
        }
    }

    protected <B> void process(RequestContext<B> ctx) {
        if (!filterDueDate(ctx)) {
            log.error("{} ignore message since it's too old", ctx.getId());
            return;
        }
        Controller controller = controllerMap.get(ctx.getMessage().getUri());
        if (controller == null) {
            controller = defaultController;
        }
        if (controller == null) {
            throw new UriNotFoundException();
        }
        processController(controller, ctx);
    }

    protected <B> void processController(Controller controller, RequestContext<B> ctx) {
        Object result = null;
        try {
            // The controller receives the parsed body from the origin message together with the
            // context.
            result = controller.getController().apply(ctx.getOrigin().getData(), ctx);
        } catch (ForwardException e) {
            return;
        } catch (Exception e) {
            handleResult(ctx, e);
            return;
        }

        // Without a destination, a returned value or future is not observed further, while
        // exceptions above still go through handleResult.
        if (!filterResponseDestination(ctx)) {
            return;
        }
        if (result instanceof CompletionStage) {
            handleResultFuture(ctx, (CompletionStage<?>) result);
        } else {
            handleResult(ctx, result);
        }
    }

    protected <B> void handleResultFuture(RequestContext<B> ctx, CompletionStage<?> result) {
        // The callback runs on whatever thread completes the stage, and a failure usually arrives
        // as a CompletionException that handleResult unwraps.
        result.handle((r, e) -> {
            if (e != null) {
                handleResult(ctx, e);
            } else {
                handleResult(ctx, r);
            }
            return null;
        });
    }

    protected <B> void handleResult(RequestContext<B> ctx, Object result) {
        handleResponse(ctx, new Response<>(result));
    }

    /**
     * GeneralException maps to its own status. A CompletionException is unwrapped recursively to
     * its cause, and any other error is wrapped in a GeneralException and passed back in. A
     * failure caused by an IllegalStateException therefore ends as a GeneralException reply.
     */
    protected <B> void handleResult(RequestContext<B> ctx, Throwable error) {
        if (error instanceof GeneralException) {
            ctx.setError(error);
            handleResponse(ctx, new Response<>(((GeneralException) error).getResponseStatus()));
        } else if (error instanceof CompletionException) {
            CompletionException c = (CompletionException) error;
            if (c.getCause() != null) {
                handleResult(ctx, c.getCause());
                return;
            }
            handleResult(ctx, new GeneralException().source(error));
        } else {
            handleResult(ctx, new GeneralException().source(error));
        }
    }

    protected <B> void handleResponse(RequestContext<B> ctx, Response<?> response) {
        // The response is stored on the context even when no reply can be sent.
        ctx.setResponse(response);
        if (!filterResponseDestination(ctx)) {
            return;
        }
        Message<?> msgResponse = createBuilder(ctx, response).build();
        sendMessageResponse(ctx, msgResponse);
    }

    /**
     * If serialization fails, the error is recorded on the context and logged, and no reply is
     * sent.
     */
    protected <B> void sendMessageResponse(RequestContext<B> ctx, Message<?> msgResponse) {
        try {
            String responseMsgStr = om.writeValueAsString(msgResponse);
            String messageKey = msgResponse.getMessageKey();
            ctx.setRawResponse(responseMsgStr);
            sendResponse(ctx, msgResponse, messageKey, responseMsgStr);
        } catch (JsonProcessingException e) {
            handleResponseJsonError(ctx, msgResponse, e);
        }
    }

    protected <B> void handleResponseJsonError(RequestContext<B> ctx, Message<?> response, JsonProcessingException e) {
        ctx.setError(e);
        log.error("fail to write response to json: {}", response, e);
    }

    protected <B> void sendResponse(RequestContext<B> ctx, Message<?> msgResponse, String msgKey, String rawMsg) {
        producer.send(new ProducerRecord<String, String>(ctx.getMessage().getResponseDestination().getTopic(),
                msgKey, rawMsg));
    }

    /**
     * The reply keeps the request's transaction and message ids. KafkaRestClient matches replies
     * to pending requests by that message id.
     */
    protected <B, R> Message.MessageBuilder<Response<R>> createBuilder(RequestContext<B> ctx, Response<R> response) {
        return Message.<Response<R>>builder().messageType(MessageTypeEnum.RESPONSE)
                .transactionId(ctx.getMessage().getTransactionId())
                .messageId(ctx.getMessage().getMessageId()).data(response)
                .uri(ctx.getMessage().getResponseDestination().getUri())
                .sourceId(srcId);
    }

    /**
     * The consumer stops before the producer closes, so handlers still running can send replies
     * while the consumer stops.
     */
    public void stop() {
        if (consumer != null) {
            consumer.stop();
        }
        if (timer != null) {
            timer.cancel();
        }
        producer.close();
    }

    /**
     * setControllerMap is handed to the builder's end as the callback that receives the built uri
     * map.
     */
    public void setUri(IUriBuilder uriBuilder) {
        uriBuilder.end(this::setControllerMap);
    }
}
