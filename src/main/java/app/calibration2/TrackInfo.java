package app.calibration2;

public class TrackInfo {
    public String label;
    public Double frequency;
    public String unit;
    public String note;
    public int rank;

    /**
     * Keeps the label, frequency, unit, note and rank exactly as passed.
     */
    public TrackInfo(final Long id0, final String label0, final Double frequency0, final String unit0, final String note0, final int rank0) {
        this.label = label0;
        this.frequency = frequency0;
        this.unit = unit0;
        this.note = note0;
        this.rank = rank0;
    }
}
