/*
 * Empty producer extension type, so producer bindings take no Postgres-specific settings.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

public class PostgresProducerProperties {

}
