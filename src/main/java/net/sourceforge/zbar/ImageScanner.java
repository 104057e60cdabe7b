package net.sourceforge.zbar;

/**
 * Scans images for the symbologies that setConfig enables.
 */
public class ImageScanner
{
  private long peer;

  static
  {
    System.loadLibrary("zbarjni");
  }

  public ImageScanner()
  {
    this.peer = create();
  }

  private static native long create();

  @Override
  protected void finalize()
  {
    destroy(this.peer);
  }

  private native void destroy(long peer);

  public void setConfig(int symbology, int config, int value)
  {
    setConfig(this.peer, symbology, config, value);
  }

  private native void setConfig(long peer, int symbology, int config, int value);

  /**
   * Returns the number of symbols found, which getResults then holds.
   */
  public int scanImage(Image image)
  {
    return scanImage(this.peer, image.getPeer());
  }

  private native int scanImage(long peer, long image);

  public SymbolSet getResults()
  {
    return new SymbolSet(getResults(this.peer));
  }

  private native long getResults(long peer);
}
