/*
 * Abstract subclass of AbstractJobHandler that has no members of its own; it only passes the
 * object mapper, producer and consumer settings and node id up.
 */
package com.ellevel.kafka.job;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JobHandler extends AbstractJobHandler {


    private static final Logger log = LoggerFactory.getLogger(JobHandler.class);

    public JobHandler(ObjectMapper om
            , ProducerConf producerConf
            , ConsumerConf consumerConf
            , String nodeId) {

        super(om, producerConf, consumerConf, nodeId);

    }


}
