/*
 * Controller whose body is a Request of T and whose context is typed over that Request; the
 * JavaType passed in decides how the message body is parsed.
 */
package com.ellevel.kafka.job;

import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.RequestContext;
import com.fasterxml.jackson.databind.JavaType;

import java.util.function.BiFunction;

public class ControllerForJobHandler<T> extends Controller<Request<T>, RequestContext<Request<T>>> {


    public ControllerForJobHandler(JavaType javaType, BiFunction<Request<T>, RequestContext<Request<T>>, Object> controller) {
        super(javaType, controller);
    }

}
