package net.sourceforge.zbar;

/**
 * An image for the scanner: its size, its fourcc format (such as "Y800") and a copy of its data.
 */
public class Image
{
  private long peer;

  static
  {
    System.loadLibrary("zbarjni");
  }

  public Image(int width, int height, String format)
  {
    this.peer = create(width, height, format);
  }

  private static native long create(int width, int height, String format);

  @Override
  protected void finalize()
  {
    destroy(this.peer);
  }

  private native void destroy(long peer);

  public void setData(byte[] data)
  {
    setData(this.peer, data);
  }

  private native void setData(long peer, byte[] data);

  long getPeer()
  {
    return this.peer;
  }
}
