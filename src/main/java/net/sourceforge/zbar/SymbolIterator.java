package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Steps through a symbol set from its first symbol; a null start is an empty set.
 */
public class SymbolIterator implements Iterator<Symbol>
{
  private Symbol current;

  SymbolIterator(Symbol first)
  {
    this.current = first;
  }

  @Override
  public boolean hasNext()
  {
    return this.current != null;
  }

  @Override
  public Symbol next()
  {
    if (this.current == null)
      throw new NoSuchElementException();
    Symbol symbol = this.current;
    this.current = symbol.next();
    return symbol;
  }
}
