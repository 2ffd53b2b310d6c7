package app.calibration2;

/**
 * Holds one car part: an index, three drawable ids (black icon, white icon, full image) and a label.
 */
public class Reading {
    public Integer index;
    public int blackIcon;
    public int whiteIcon;
    public int fullImage;
    public String label;
    public Reading(int index, int blackIcon, int whiteIcon, int fullImage, String label) {
        this.index = index;
        this.blackIcon = blackIcon;
        this.whiteIcon = whiteIcon;
        this.fullImage = fullImage;
        this.label = label;
    }
}
