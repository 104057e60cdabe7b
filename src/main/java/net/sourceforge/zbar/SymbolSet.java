/*
 * Java side of a native zbar symbol set that the peer handle points to. The static block loads
 * zbarjni before any native call. destroy frees the native set at most once by zeroing peer,
 * whether it is called directly or from finalize.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;

public class SymbolSet extends AbstractCollection<Symbol>
{
  private long peer;

  static
  {
    System.loadLibrary("zbarjni");
    init();
  }

  private static native void init();

  SymbolSet(long peer)
  {
    this.peer = peer;
  }

  @Override
  protected void finalize()
  {
    destroy();
  }

  public synchronized void destroy()
  {
    if (this.peer != 0L)
    {
      destroy(this.peer);
      this.peer = 0L;
    }
  }

  private native void destroy(long peer);

  @Override
  public Iterator<Symbol> iterator()
  {
    long firstSymbol = firstSymbol(this.peer);
    // A zero handle means the set is empty, and a SymbolIterator is built with null in that case.
    if (firstSymbol == 0L)
      return new SymbolIterator(null);
    return new SymbolIterator(new Symbol(firstSymbol));
  }

  @Override
  public native int size();

  private native long firstSymbol(long peer);
}
