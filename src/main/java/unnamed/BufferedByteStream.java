/*
 * Subtype of ByteStream that declares no methods of its own.
 */
package unnamed;

public interface BufferedByteStream extends ByteStream {

}
