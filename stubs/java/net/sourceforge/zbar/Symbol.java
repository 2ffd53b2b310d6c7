// Stand-in for ZBar's Java binding (no native library here); decoding goes through ZXing.
package net.sourceforge.zbar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One decoded symbol. Symbols of a scan form a chain addressed by handles: next() gives the
 * handle of the following symbol, 0 ends the chain, and Symbol(long) opens a handle. Handles
 * stay valid until the scanner that made them scans again.
 */
public class Symbol {
    private static final Map<Long, Symbol> registry = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private final String data;
    private final long nextHandle;

    private Symbol(String data, long nextHandle) {
        this.data = data;
        this.nextHandle = nextHandle;
    }

    /**
     * Opens the symbol behind a handle; an unknown or released handle throws.
     */
    public Symbol(long handle) {
        Symbol entry = registry.get(handle);
        if (entry == null)
            throw new IllegalStateException("unknown symbol handle " + handle);
        this.data = entry.data;
        this.nextHandle = entry.nextHandle;
    }

    /**
     * The decoded text.
     */
    public String getData() {
        return data;
    }

    /**
     * Handle of the next symbol of the same scan, 0 after the last one.
     */
    public long next() {
        return nextHandle;
    }

    static long register(String data, long nextHandle) {
        long handle = lastHandle.incrementAndGet();
        registry.put(handle, new Symbol(data, nextHandle));
        return handle;
    }

    static void release(long handle) {
        registry.remove(handle);
    }
}
