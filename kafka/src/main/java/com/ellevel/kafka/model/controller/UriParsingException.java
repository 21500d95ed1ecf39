package com.ellevel.kafka.model.controller;

import com.ellevel.model.exceptions.GeneralException;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.responses.ResponseStatus;

import lombok.Getter;

/**
 * A request that did not decode; msg is its base Message, or null when even that did not parse.
 */
@Getter
public class UriParsingException extends GeneralException {
    private final Message<?> msg;

    public UriParsingException(Message<?> msg) {
        super(new ResponseStatus("URI_PARSING_ERROR", "the request does not decode"));
        this.msg = msg;
    }
}
