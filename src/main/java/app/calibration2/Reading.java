package app.calibration2;

/**
 * Holds one reading: an index, three integer sizes and a label.
 */
public class Reading {
    public Integer index;
    public int width;
    public int height;
    public int depth;
    public String label;
    public Reading(int index, int width, int height, int depth, String label) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.label = label;
    }
}
