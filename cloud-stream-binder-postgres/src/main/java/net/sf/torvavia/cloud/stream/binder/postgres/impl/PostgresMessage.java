/*
 * Spring message carrying a payload and header map, along with the stored record id and the
 * destination it was read from. Only the payload and header map are serialized. The record id,
 * header object and destination are transient, so after deserialization getHeaders returns null
 * and the id is 0 until they are set again.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class PostgresMessage<T> implements Message<T>, Serializable, Cloneable {
	private static final long serialVersionUID = 1218322782258468572L;
	private transient long recordId;
	private T payload;
	private Map<String, Object> headerValues;
	private transient MessageHeaders headers;
	private transient MessageDestination consumerDestination;

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public MessageDestination getConsumerDestination() {
		return consumerDestination;
	}

	public void setConsumerDestination(MessageDestination consumerDestination) {
		this.consumerDestination = consumerDestination;
	}

	@Override
	public T getPayload() {
		return payload;
	}

	@Override
	public MessageHeaders getHeaders() {
		return headers;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

	public Map<String, Object> getHeaderValues() {
		return headerValues;
	}

	/**
	 * Both the raw map and a MessageHeaders built from it are kept, so the map and getHeaders
	 * reflect the same call.
	 */
	public void setHeaderValues(Map<String, Object> headers) {
		this.headerValues = headers;
		this.headers = new MessageHeaders(headers);
	}

	@Override
	public PostgresMessage clone() {
		try {
			// Object.clone copies fields shallowly. The header map is then copied so the clone's
			// headers can change without touching the original, while payload and destination stay
			// shared.
			PostgresMessage msg = (PostgresMessage) super.clone();
			msg.setHeaderValues(new HashMap<>(headerValues));
			msg.payload = payload;
			msg.recordId = recordId;
			return msg;

		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
