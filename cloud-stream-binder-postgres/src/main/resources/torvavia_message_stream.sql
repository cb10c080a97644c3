-- Tables of the PostgreSQL binder under their default names, and the trigger that queues each new
-- message for every group of its topic and announces it on the channel torvavia_message_stream.
CREATE TABLE IF NOT EXISTS torvavia_message_stream_name (
	id serial PRIMARY KEY,
	name varchar(255) NOT NULL,
	kind varchar(32) NOT NULL,
	parent int NOT NULL,
	fullname varchar(512) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS torvavia_message_stream_partition (
	topic int PRIMARY KEY,
	cnt int NOT NULL
);

CREATE TABLE IF NOT EXISTS torvavia_message_stream_message (
	id bigserial PRIMARY KEY,
	topic int NOT NULL,
	partition int NOT NULL,
	encode varchar(32) NOT NULL,
	message bytea NOT NULL,
	createtime timestamp NOT NULL DEFAULT current_timestamp
);

CREATE TABLE IF NOT EXISTS torvavia_message_stream_queue (
	id bigserial PRIMARY KEY,
	grp int NOT NULL,
	msg bigint NOT NULL
);

CREATE OR REPLACE FUNCTION torvavia_message_stream_notify() RETURNS trigger AS $$
DECLARE
	queues text;
BEGIN
	WITH queued AS (
		INSERT INTO torvavia_message_stream_queue (grp, msg)
		SELECT id, NEW.id FROM torvavia_message_stream_name WHERE kind = 'group' AND parent = NEW.topic
		RETURNING id, grp
	)
	SELECT string_agg(id || ';' || grp, ',') INTO queues FROM queued;
	PERFORM pg_notify('torvavia_message_stream', json_build_object('@type', 'message', 'id', NEW.id,
		'topic', NEW.topic, 'partition', NEW.partition, 'encode', NEW.encode,
		'message', encode(NEW.message, 'base64'), 'queue', queues)::text);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE TRIGGER torvavia_message_stream_notify AFTER INSERT ON torvavia_message_stream_message
	FOR EACH ROW EXECUTE FUNCTION torvavia_message_stream_notify();
