// Stand-in for ZBar's Java binding (no native library here); decoding goes through ZXing.
package net.sourceforge.zbar;

/**
 * One frame to scan. Only the "Y800" format is read: 8-bit luminance, width × height bytes, row
 * after row. Longer data (an NV21 preview frame) is read for its leading Y plane.
 */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }
}
