/*
 * Stand-in for the phone's SMS device: MicroEmulator opens "sms://" through this class. It sends
 * nothing; it records each number and text it is asked to send, and prints them.
 */
package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public final class Connection implements ClosedConnection, MessageConnection {

    /** What was sent, as "number: text", oldest first. */
    public static final Vector SENT = new Vector();

    private String number;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        String record = number + ": " + ((Text) message).text;
        SENT.addElement(record);
        System.out.println("SMS sent to " + record);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
