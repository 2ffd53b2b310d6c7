// Stand-in for ZBar's Java binding (no native library here); decoding goes through ZXing.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

import zbar.symbol.SymbolIterator;

/**
 * The symbols found by one scan, in the order they were found.
 */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Long> handles;

    SymbolSet(List<Long> handles) {
        this.handles = handles;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Symbol> iterator() {
        return new SymbolIterator(handles.isEmpty() ? null : new Symbol(handles.get(0)));
    }

    void release() {
        for (Long handle : handles)
            Symbol.release(handle);
    }
}
