/*
 * Stand-in: the JSR-120 MessageConnection interface, which MicroEmulator does not ship. Only the
 * members that ImageEffect calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
