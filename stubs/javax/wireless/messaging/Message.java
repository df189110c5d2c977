/*
 * Stand-in: the JSR-120 Message interface, which MicroEmulator does not ship.
 */
package javax.wireless.messaging;

public interface Message {
}
