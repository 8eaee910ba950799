/*
 * Stand-in for the platform, not the platform: the message service. It gives each message it is
 * handed an id and records it, where the host reads what was sent.
 */
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.message.MessageInfo;
import kd.bos.orm.ORM;

public final class MessageServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageServiceHelper() {
    }

    /** Sends the message and returns its id. */
    public static synchronized Long sendMessage(MessageInfo message) {
        message.setId(ORM.create().genLongId("message"));
        SENT.add(message);
        return message.getId();
    }

    /** Stand-in for the host: the messages sent so far, in order. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    /** Stand-in for the host: forgets the sent messages. */
    public static synchronized void clear() {
        SENT.clear();
    }
}
