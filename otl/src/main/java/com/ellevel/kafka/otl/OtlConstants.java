/*
 * Attribute keys for request data on spans and events: the raw message, ids, source, URL,
 * response, topic and action.
 */
package com.ellevel.kafka.otl;

public interface OtlConstants {
  String REQUEST_RAW = "req.raw";
  String REQUEST_TX_ID = "req.txId";
  String REQUEST_M_ID = "req.mId";
  String REQUEST_R_ID = "req.rId";
  String REQUEST_SRC = "req.src";
  String REQUEST_URL = "req.url";
  String REQUEST_RESPONSE = "req.res";
  String REQUEST_TOPIC = "req.topic";
  String EVENT_ACTION = "act";
}
