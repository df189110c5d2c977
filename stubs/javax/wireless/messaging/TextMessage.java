/*
 * Stand-in: the JSR-120 TextMessage interface, which MicroEmulator does not ship. Only the members
 * that ImageEffect calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
