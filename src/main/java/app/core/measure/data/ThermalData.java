/*
 * Holds two parallel lists, zone names and float readings, and turns them into comma-terminated
 * JSON-style name/value pairs. The lists are kept by reference, so later changes by the caller
 * show up in asText.
 */
package app.core.measure.data;

import java.util.ArrayList;

/**
 * Thermal-zone readings paired by index, as text for m_hist.termalData.
 */
public class ThermalData {
    public ArrayList<String> sources;
    public ArrayList<Float> readings;

    /**
     * No zones; asText gives "".
     */
    public ThermalData() {
        this.sources = new ArrayList<>();
        this.readings = new ArrayList<>();
    }

    public ThermalData(ArrayList<String> sources, ArrayList<Float> readings) {
        this.sources = sources;
        this.readings = readings;
    }

    /**
     * One "name":value, chunk per zone, the value written by String.valueOf(float). Example:
     * "t1":12.5,"t2":3.0, . Lists of different lengths throw.
     */
    public String asText() {
        // Checked on every call, because the shared lists can change size after construction.
        if (sources.size() != readings.size())
            throw new IllegalStateException("Thermal lists differ in size");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sources.size(); i++) {
            text.append("\"").append(sources.get(i)).append("\":")
                    .append(String.valueOf(readings.get(i).floatValue())).append(",");
        }
        return text.toString();
    }
}
