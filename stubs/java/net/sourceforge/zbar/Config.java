// Stand-in for ZBar's Java binding (no native library here); decoding goes through ZXing.
package net.sourceforge.zbar;

/**
 * Configuration names for ImageScanner.setConfig.
 */
public class Config {
    /** Scan density along the x axis: every n-th column. */
    public static final int X_DENSITY = 0x100;
    /** Scan density along the y axis: every n-th row. */
    public static final int Y_DENSITY = 0x101;
}
