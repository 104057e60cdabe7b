package net.sourceforge.zbar;

/**
 * One decoded symbol. The peer is a libzbar symbol that this object holds a reference to.
 */
public class Symbol
{
  public static final int NONE = 0;
  public static final int QRCODE = 64;

  private long peer;

  static
  {
    System.loadLibrary("zbarjni");
  }

  Symbol(long peer)
  {
    this.peer = peer;
  }

  @Override
  protected void finalize()
  {
    destroy(this.peer);
  }

  private native void destroy(long peer);

  public int getType()
  {
    return getType(this.peer);
  }

  private native int getType(long peer);

  public String getData()
  {
    return getData(this.peer);
  }

  private native String getData(long peer);

  /**
   * The symbol after this one in its set, or null at the end.
   */
  Symbol next()
  {
    long nextSymbol = next(this.peer);
    if (nextSymbol == 0L)
      return null;
    return new Symbol(nextSymbol);
  }

  private native long next(long peer);
}
