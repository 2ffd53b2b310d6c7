// Stand-in for the maker's calibration computation (the server's calibr_data answer), used by StubServer.
package stubs.server;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's calibration computation (the server's answer to "calibr_data"). It
 * works only from the measurements the request carries (CalibrationClient.buildCalibrationData).
 * It picks the frequency the app measures with: fl holds the main tone alone, the first of
 * calibr_history.FreqList (the app's ToneController.selected). For that tone and each etalon of
 * calibr_data.microns (position 0 is the placeholder row), the mean reading on the etalon
 * (calibr_data.analog) and the mean air value taken with it (calibr_data.air) give the value the
 * measuring screen computes for that thickness, 10000 / (reading - air)
 * (SpectrumMonitor.computeScale). Rows are keyed by integer
 * micron, as Calibration.loadCalibration reads them, one for each whole micron from the first
 * etalon to the last (the measuring screen shows the micron of the row it finds): between two
 * etalons the value runs straight in log |value|, as the echo's change from air falls off about
 * exponentially with the coating.
 */
public final class CalibrationTable {

    /** The calibration_data section: error ("" when computed), fl, mkmc, calibr_table, otkl. */
    public static JSONObject compute(JSONObject request) throws JSONException {
        JSONObject data = request.getJSONObject("calibr_data");
        JSONArray freqList = request.getJSONObject("calibr_history").getJSONArray("FreqList");
        JSONArray microns = data.getJSONArray("microns");
        JSONObject analog = data.getJSONObject("analog");
        JSONObject air = data.getJSONObject("air");

        JSONArray fl = new JSONArray().put(String.valueOf(freqList.getDouble(0)));

        JSONObject table = new JSONObject();
        double[] previous = new double[fl.length()];
        double previousMicron = 0;
        double deviation = 0;
        for (int k = 1; k < microns.length(); k++) {
            double micron = microns.getDouble(k);
            String key = String.valueOf(micron);
            if (!analog.has(key) || !air.has(key)) return refused("no readings for etalon " + key);
            JSONObject row = new JSONObject();
            double[] values = new double[fl.length()];
            for (int f = 0; f < fl.length(); f++) {
                JSONArray readings = analog.getJSONObject(key).optJSONArray(fl.getString(f));
                JSONArray airs = air.getJSONObject(key).optJSONArray(fl.getString(f));
                if (readings == null || readings.length() == 0 || airs == null || airs.length() == 0)
                    return refused("no readings for etalon " + key + " at " + fl.getString(f));
                double reading = mean(readings);
                double change = reading - mean(airs);
                double value = 10000 / change;
                // Thicker coatings read nearer to air: the value grows away from zero with the
                // micron, keeping its sign.
                if (change == 0 || (k > 1 && (Math.signum(value) != Math.signum(previous[f]) || Math.abs(value) <= Math.abs(previous[f]))))
                    return refused("readings do not follow the etalons at " + key + " mkm, " + fl.getString(f) + " Hz");
                values[f] = value;
                deviation = Math.max(deviation, (max(readings) - min(readings)) / Math.abs(change) * 100);
                row.put(fl.getString(f), asDouble(value));
            }
            for (long m = Math.round(previousMicron) + 1; k > 1 && m < Math.round(micron); m++) {
                JSONObject between = new JSONObject();
                double t = (m - previousMicron) / (micron - previousMicron);
                for (int f = 0; f < fl.length(); f++)
                    between.put(fl.getString(f), asDouble(Math.signum(values[f]) * Math.pow(Math.abs(previous[f]), 1 - t) * Math.pow(Math.abs(values[f]), t)));
                table.put(String.valueOf(m), between);
            }
            table.put(String.valueOf(Math.round(micron)), row);
            previous = values;
            previousMicron = micron;
        }
        JSONObject result = new JSONObject();
        result.put("error", "");
        result.put("fl", fl);
        result.put("mkmc", table.length());
        result.put("calibr_table", table);
        result.put("otkl", String.format(Locale.ROOT, "%.2f", deviation));
        return result;
    }

    /** The app casts each value to Double, so it must not print as a JSON integer. */
    static double asDouble(double value) {
        return value == Math.rint(value) ? Math.nextUp(value) : value;
    }

    static JSONObject refused(String error) throws JSONException {
        return new JSONObject().put("error", error).put("fl", new JSONArray()).put("mkmc", 0);
    }

    static double mean(JSONArray values) throws JSONException {
        double sum = 0;
        for (int i = 0; i < values.length(); i++) sum += values.getDouble(i);
        return sum / values.length();
    }

    static double max(JSONArray values) throws JSONException {
        double result = -Double.MAX_VALUE;
        for (int i = 0; i < values.length(); i++) result = Math.max(result, values.getDouble(i));
        return result;
    }

    static double min(JSONArray values) throws JSONException {
        double result = Double.MAX_VALUE;
        for (int i = 0; i < values.length(); i++) result = Math.min(result, values.getDouble(i));
        return result;
    }

    private CalibrationTable() {
    }
}
