/*
 * Passes the mapper and both configurations to AbstractKafkaRestController unchanged and leaves
 * createContext abstract for concrete controllers.
 */
package com.ellevel.kafka.api.controller;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class KafkaRestController extends AbstractKafkaRestController {

    public KafkaRestController(ObjectMapper om, ProducerConf producerConf, ConsumerConf consumerConf) {
        super(om, producerConf, consumerConf);
    }

}
