/*
 * Contract for reading strings or bytes into buffers, then closing.
 */
package unnamed;

public interface ByteStream {
  public String readString();

  public void readInto(byte[] buffer, int offset, int length);

  public int readSome(byte[] buffer, int offset);

  public void close();
}
