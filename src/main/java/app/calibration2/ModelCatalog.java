/*
 * Fetches the list of supported devices and their models from the server and turns the JSON reply
 * into Device objects. loadSupportedDevices sets the shared static request fields of
 * CalibrationClient, runs one RequestTask and waits for its result. Only then does it parse
 * CalibrationClient.responseText. Each Device holds three lists that stay in step by index, so the
 * models, statuses and comments at position i describe the same model. Any parse failure empties
 * devices and returns false.
 */
package app.calibration2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import app.calibration.CalibrationClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Загружает доступные модели устройств с сервера в список.
 * Список содержит данные устройств, моделей и их активность
 */

public class ModelCatalog {
    public ArrayList<Device> devices;
    public Boolean supported;
    public Integer selectedIndex;

    public class Device {
        public String name;
        public ArrayList<String> models, statuses, comments;

        public Device(String name, Integer id) {
            models = new ArrayList<String>();
            statuses = new ArrayList<String>();
            comments = new ArrayList<String>();

            this.name = name;
        }
    }
    public ModelCatalog() {
        devices = new ArrayList<Device>();

        supported = true;
        selectedIndex = -1;
    }

    public Boolean loadSupportedDevices() {
        CalibrationClient mlc = new CalibrationClient();
        boolean success = false;

        // responseText is cleared first so a reply left over from an earlier request cannot be
        // parsed as this one, and requestType is set before execute so the task sees it.
        CalibrationClient.responseText = "";
        CalibrationClient.requestType = "supported_full_list";

        mlc.currentTask = mlc.new RequestTask();
        mlc.currentTask.execute();

        try {
            // get() blocks the calling thread until the task finishes and returns its result
            // string; success needs the exact reply marker checked below.
            String result = (String) mlc.currentTask.get();
            CalibrationClient.requestType = "";

            if (result == "getsupportedfulllist ok") {
                success = true;
            }
        }
        catch(InterruptedException | ExecutionException e) {
            success = false;
        }
        if (!success)
            return false;

        try {
            JSONObject jObjectResponse = new JSONObject(CalibrationClient.responseText);
            JSONObject converseText = jObjectResponse.getJSONObject("suported_data");
            JSONObject FLOSD = converseText.getJSONObject("FLOSD"); // получаем ветку

            Iterator<?> keys = FLOSD.keys();    // получаем имена прочитанных устройств

            // Devices are appended to the existing list, which is not cleared first, so a second
            // successful call adds the same names again.
            while (keys.hasNext()) {
                String deviceName = keys.next().toString();

                JSONObject device = FLOSD.getJSONObject(deviceName);
                Integer id = Integer.valueOf(device.get("m_id").toString());
                devices.add(new Device(deviceName, id));

                try {
                    JSONArray models = (JSONArray) FLOSD.getJSONObject(deviceName).get("models");
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject model = models.getJSONObject(i);

                        String modelName = model.get("model").toString();
                        String modelStatus = model.get("work_status").toString();
                        String modelComment = model.get("comment").toString();

                        Device d = devices.get(devices.size() - 1);

                        d.models.add(modelName);
                        d.statuses.add(modelStatus);
                        d.comments.add(modelComment);
                    }
                }
                catch (Exception e) {
                    // A malformed model entry discards every device read so far, not just the
                    // current one.
                    devices = new ArrayList<Device>();
                    return false;
                }
            }
        }
        catch (Exception e) {
            devices = new ArrayList<Device>();
            return false;
        }
        return true;
    }
}
