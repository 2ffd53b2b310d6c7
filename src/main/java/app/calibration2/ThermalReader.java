/*
 * Reads the temperature and type of each thermal zone from 0 to 28 by running cat on its sysfs
 * files and keeps the readings in two lists. Zones that read zero, are missing or fail are
 * skipped, so positions in temperatures count only non-zero zones. zoneTypes is filled once across
 * calls: a type is read only while that list is shorter than the current reading count.
 * temperatures is replaced as a whole at the end of each call.
 */
package app.calibration2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ThermalReader {

    public ArrayList<String> zoneTypes = new ArrayList<>();
    public ArrayList<Float> temperatures = new ArrayList<>();

    /**
     * Appends underscores until the key is absent from map; for example, with "cpu" and "cpu_"
     * present, "cpu" becomes "cpu__".
     */
    public final String uniqueKey(JsonMap map, String key) {
        if (map.containsKey(key)) {
            return uniqueKey(map, key + "_");
        }
        return key;
    }

    public void readThermalZones() {
        ArrayList<Float> _temperatures = new ArrayList<>();

        for (int i = 0; i < 29; i++) {
            String number = "" + i;
            float temp_f = 0;

            try {
                Process process = Runtime.getRuntime().exec("cat sys/devices/virtual/thermal/thermal_zone" + number + "/temp");
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();

                if (line != null) {
                    temp_f = Float.parseFloat(line);
                } else {
                    temp_f = 0;
                }

                reader.close();
                process.destroy();

                int temp_i = (int)temp_f;
                // Raw values are scaled by their size: 45000 becomes 45.0 by /1000, 4500 by /100,
                // 450 by /10, and 45 stays. The check uses the truncated int, so raw values
                // between -1 and 1 count as zero.
                if (temp_i != 0) {
                    // Приведение значения датчика к градусам
                    if (temp_i > 10000) {
                        temp_f /= 1000.0f;
                    } else if (temp_i > 1000) {
                        temp_f /= 100.0f;
                    } else if (temp_i > 100) {
                        temp_f /= 10.0f;
                    }
                } else {
                    temp_f = 0;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (temp_f != 0) {
                _temperatures.add(temp_f);

                if (zoneTypes.size() < _temperatures.size()) {
                    String zoneType = null;
                    try {
                        Process process = Runtime.getRuntime().exec("cat sys/devices/virtual/thermal/thermal_zone" + number + "/type");
                        process.waitFor();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line = reader.readLine();

                        if (line != null) {
                            zoneType = line;
                        }

                        reader.close();
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    zoneTypes.add(zoneType);
                }
            }
        }
        temperatures = new ArrayList<Float>(_temperatures);
    }

}
