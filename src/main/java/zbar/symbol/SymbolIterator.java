/*
 * Walks a linked chain of zbar symbols. next returns the current symbol and moves on by wrapping
 * the handle from its next(). A handle of 0 ends the chain, after which hasNext turns false.
 */
package zbar.symbol;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.sourceforge.zbar.Symbol;

/** Iterates over a linked chain of symbols.
 */
public class SymbolIterator
    implements Iterator
{
	public Symbol symbol;
	
    public SymbolIterator (Symbol symbol)
    {
    	this.symbol = symbol;
    }
    
    public boolean hasNext ()
    {
    	return(symbol != null);
    }
    
    public Object next ()
    {
		Symbol ret = symbol;
		if(ret == null)
		    throw(new NoSuchElementException("access past end of SymbolIterator"));
		long c_next = ret.next();
		if(c_next != 0) {
		    symbol = new Symbol(c_next);
		} else
		    symbol = null;
		return (ret);
	}
    
    public void remove()
    {
    	throw(new UnsupportedOperationException("SymbolIterator is immutable"));
    }
}
