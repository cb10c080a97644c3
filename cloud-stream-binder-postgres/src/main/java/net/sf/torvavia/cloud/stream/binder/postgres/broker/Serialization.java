/*
 * Turns Spring messages into Java-serialized PostgresMessage bytes for storage, and turns those
 * bytes back into messages. serialize copies every header except the acknowledgment callback, then
 * wraps the headers and payload in a PostgresMessage. deserialize accepts only the java encoding
 * tag and reads through a class filter, wrapping IO and class errors in MessagingException.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;

/**
 * 消息序列化
 */
public class Serialization {
    /**
     * Encoding tag that is stored with the bytes and checked by deserialize.
     */
    public static final String ENCODING = "java";

    /** Classes a stored message may hold; any other class in the bytes is refused. */
    private static final ObjectInputFilter MESSAGE_CLASSES = ObjectInputFilter.Config.createFilter(
            PostgresMessage.class.getName() + ";java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    public static byte[] serialize(Message msg) {
        try {
            MessageHeaders msgHeaders = msg.getHeaders();
            Iterator<String> it = msgHeaders.keySet().iterator();
            Map<String, Object> headers = new HashMap<>();
            while (it.hasNext()) {
                String key = it.next();
                headers.put(key, msgHeaders.get(key));
            }
            // The callback header is dropped from the new map only, so the original message's
            // headers stay as they were.
            removeSerializeHeaders(headers);
            PostgresMessage pm = new PostgresMessage();
            pm.setHeaderValues(headers);
            pm.setPayload(msg.getPayload());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(pm);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new MessagingException("Format Message to JSON", e);
        }
    }

    private static void removeSerializeHeaders(Map<String, Object> headers) {
        headers.remove("acknowledgmentCallback");
    }

    public static PostgresMessage deserialize(String encode, byte[] msg) {
        if (ENCODING.equals(encode)) {
            return deserializeMessageByJava(msg);
        }
        // Any other encoding tag, including null, is refused.
        throw new MessagingException("Parse data to Message,Not support encode: " + encode);
    }

    private static PostgresMessage deserializeMessageByJava(byte[] msg) {
        ByteArrayInputStream bais = new ByteArrayInputStream(msg);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Patterns ending in .* match classes directly in that package, not subpackages, and
            // the final !* rejects everything else. A payload or header of another class therefore
            // makes readObject fail with an IOException.
            ois.setObjectInputFilter(MESSAGE_CLASSES);
            PostgresMessage message = (PostgresMessage) ois.readObject();
            message.setHeaderValues(message.getHeaderValues());
            return message;
        } catch (IOException | ClassNotFoundException e) {
            throw new MessagingException("Parse data to Message", e);
        }
    }
}
