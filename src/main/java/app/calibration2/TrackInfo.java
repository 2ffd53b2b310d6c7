package app.calibration2;

public class TrackInfo {
    public String time;
    public Double densityValue;
    public String osnov;
    public String partName;
    public int icon;

    /**
     * Keeps the time, density value, osnov, part name and icon exactly as passed.
     */
    public TrackInfo(final Long id, final String time, final Double densityValue, final String osnov, final String partName, final int icon) {
        this.time = time;
        this.densityValue = densityValue;
        this.osnov = osnov;
        this.partName = partName;
        this.icon = icon;
    }
}
