/*
 * Unchecked MessagingException for broker failures. Each constructor passes its arguments
 * unchanged to the matching MessagingException constructor. JdbcConnection wraps every
 * SQLException in one, using that exception's localized message as the description.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

/**
 * 针对pgstream进行异常封装
 */
public class MessagingBrokerException extends MessagingException {

	public MessagingBrokerException(Message<?> message, String description, Throwable cause) {
		super(message, description, cause);
	}

	public MessagingBrokerException(Message<?> message, String description) {
		super(message, description);
	}

	public MessagingBrokerException(Message<?> message, Throwable cause) {
		super(message, cause);
	}

	public MessagingBrokerException(Message<?> message) {
		super(message);
	}

	public MessagingBrokerException(String description, Throwable cause) {
		super(description, cause);
	}

	public MessagingBrokerException(String description) {
		super(description);
	}

}
