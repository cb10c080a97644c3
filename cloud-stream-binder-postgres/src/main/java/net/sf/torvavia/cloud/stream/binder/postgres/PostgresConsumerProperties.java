package net.sf.torvavia.cloud.stream.binder.postgres;

/**
 * An anonymous consumer needs no group: it gets what is sent after it starts.
 */
public class PostgresConsumerProperties {

	private boolean anonymous = false;

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

}
