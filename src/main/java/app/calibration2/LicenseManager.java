/*
 * Holds the app's licenses in static parallel lists (qrcode, name, active flag, limits) shared by
 * every caller, even though load and clear are instance methods. load rebuilds the lists from the
 * license table, addLicense appends one license parsed from a JSON response, and save writes all
 * current entries back to the license and l_data tables. recomputeLimits merges the limits of
 * active licenses into combinedLimits, and isAdmin caches in admin whether an active license is
 * named Administrator. Both derived values are refreshed only when those methods run, so they must
 * be called again after the lists change.
 */
package app.calibration2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.calibration.CalibrationStore;

import c.b.a.a.ViewUtils;

import com.brasavel.android.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class LicenseManager {

    /**
     * Index i in all four lists describes the same license; every add and clear touches all four
     * to keep them aligned.
     */
    public static ArrayList<String> qrcodes = new ArrayList<>();
    public static ArrayList<String> names = new ArrayList<>();
    public static ArrayList<Boolean> activeFlags = new ArrayList<>();
    public static ArrayList<LicenseLimits> limits = new ArrayList<>();
    public static LicenseLimits combinedLimits = new LicenseLimits();

    public static CalibrationStore db;

    /**
     * Shows the settings screen's test button. Nothing sets it, so the button stays hidden.
     */
    public static boolean testMode = false;

    /**
     * Counts the true entries of activeFlags; with no licenses it returns 0.
     */
    public static Integer countActive(){
        Integer result = 0;
        for (int i = 0; i < activeFlags.size(); i++){
            if (activeFlags.get(i)) result++;
        }
        return result;
    }

    /**
     * The loop runs to qrcodes.size(), so activeFlags and limits must be at least as long.
     * Example: two active licenses with range max 100 and 250 give 250; range min 10 and 5 give 5.
     * A limit name outside the switch keeps the value from the first active license that has it.
     * Inactive licenses contribute nothing.
     */
    public static void recomputeLimits(){
        //Merge the limits of all active licenses: missing limits are added, existing ones keep the widest value
        combinedLimits = new LicenseLimits();
        for (int i = 0; i < qrcodes.size(); ++i){
            if (activeFlags.get(i)){
                String qrcode = qrcodes.get(i);
                for (int j = 0; j < limits.get(i).names.size(); ++j){
                    String name = limits.get(i).names.get(j);
                    Double value = limits.get(i).values.get(j);
                    Boolean flag = limits.get(i).flags.get(j);
                    int index = combinedLimits.names.indexOf(name);
                    if (index == -1){
                        combinedLimits.add(name, value, flag);
                    }
                    else{
                        switch (name){
                            case "calibr last 30day":
                            case "max user activ count":
                            case "range max":
                            case "calibr last 24h":
                            case "calibr etalons count":
                            case "calibr last 365day":
                                if (combinedLimits.values.get(index) < value) {
                                    combinedLimits.values.set(index, value);
                                }
                                break;
                            case "range min":
                                if (combinedLimits.values.get(index) > value) {
                                    combinedLimits.values.set(index, value);
                                }
                                break;
                            // al is enabled when any active license enables it.
                            case "al":
                                combinedLimits.flags.set(index, combinedLimits.flags.get(index) || flag);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * clear runs first, and any exception clears everything again, so a failed load leaves empty
     * lists rather than partial ones. A failing count query is treated as zero licenses.
     * recomputeLimits and isAdmin then refresh the derived state; the return value of isAdmin is
     * ignored, because its effect is setting admin.
     */
    public void load(Context context){
        try {
            clear();
            db = new CalibrationStore(context);

            int result = 0;
            try {
                result = db.queryInt("SELECT count(*) FROM license");
            }
            catch (Exception ex){

            }
            if (result != 0){
                Cursor сursor = db.queryCursor("SELECT * FROM license");

                if (сursor.moveToFirst()) {
                    int qrcodeIndex = сursor.getColumnIndex("qrcode");
                    int headerIndex = сursor.getColumnIndex("name");
                    int activeIndex = сursor.getColumnIndex("active");

                    do {
                        String qrcode = сursor.getString(qrcodeIndex);
                        int paramsCount = 0;
                        try {
                            paramsCount = db.queryInt("SELECT count(*) FROM params WHERE p_name LIKE '" + qrcode.replace("'", "''") + "'");
                        }
                        catch (Exception e){
                        }

                        qrcodes.add(qrcode);
                        names.add(сursor.getString(headerIndex));
                        // The active column is read as an int; any value above zero counts as
                        // active.
                        activeFlags.add(сursor.getInt(activeIndex) > 0);
                        limits.add(db.loadByQrcode(qrcode));
                    } while (сursor.moveToNext());
                }
            }

            recomputeLimits();
            isAdmin();
        }
        catch (Exception ex){
            clear();
        }
    }

    /**
     * Although it is an instance method, it empties the shared static state and also resets admin.
     */
    public void clear(){
        qrcodes.clear();
        names.clear();
        activeFlags.clear();
        limits.clear();
        combinedLimits = new LicenseLimits();
        admin = false;
    }

    public static Integer count2(){
        return qrcodes.size();
    }

    public static Boolean isActive(Integer i){
        return activeFlags.get(i);
    }

    /**
     * The name is read first; if the JSON lacks it, the exception shows a toast and nothing is
     * appended. Once it is found, the license is appended with empty limits before its limits are
     * parsed. combinedLimits is refreshed only when limits are present. Nothing is written to the
     * database until save runs.
     */
    public static void addLicense(Context context, String qrcode, JSONObject jsonObject,Boolean bool){
        try{
            String name = jsonObject.getJSONObject("checklicense")
                    .getJSONObject("license_info")
                    .getString("name");

            qrcodes.add(qrcode);
            names.add(name);
            activeFlags.add(bool);
            limits.add(new LicenseLimits());


            if(jsonObject.getJSONObject("checklicense")
                    .has("license_info") &&
                    jsonObject.getJSONObject("checklicense")
                            .getJSONObject("license_info")
                            .has("limits")){
                // count2() - 1 is the index of the license just appended above.
                addLimits(context, jsonObject.getJSONObject("checklicense")
                        .getJSONObject("license_info")
                        .getJSONObject("limits"),
                        count2() - 1);
                recomputeLimits();
            }


        }
        catch (Exception ex){
            ViewUtils.showToastFromResource(context, R.string.err_system);
        }
    }

    /**
     * Cached result of the last isAdmin call; clear resets it to false.
     */
    public static Boolean admin = false;
    /**
     * Returns true for the first license named Administrator, ignoring case, that is also active.
     */
    public static boolean isAdmin(){
        for (int i = 0; i < count2(); i++){
            if (names.get(i).equalsIgnoreCase("Administrator") && activeFlags.get(i)){
                admin = true;
                return true;
            }
        }
        admin = false;
        return false;
    }

    /**
     * Only entries whose value is a JSON object count, and the outer key is ignored; the limit
     * takes its name from lls_name. A missing field or a wrong type stops the loop with a toast,
     * and the limits added before it are kept.
     */
    public static void addLimits(Context context,JSONObject json, int index){
        try {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (json.get(key) instanceof JSONObject) {
                    String name = json.getJSONObject(key).getString("lls_name");
                    Double value = json.getJSONObject(key).getDouble("l_count");
                    Boolean flag = json.getJSONObject(key).getBoolean("l_boolean");
                    limits.get(index).add(name, value, flag);
                }
            }
        }
        catch (Exception ex){
            ViewUtils.showToastFromResource(context, R.string.err_system);
        }
    }

    /**
     * Each license is upserted by qrcode: it is inserted when no row has that qrcode and updated
     * otherwise. Only licenses now in the lists are written; rows of licenses that are no longer
     * in them stay in the tables.
     */
    public static void save(Context context){
        db = new CalibrationStore(context);
        for (int i = 0; i < count2(); i++){
            String qrcode = qrcodes.get(i);
            String name = names.get(i);
            Boolean active = activeFlags.get(i);
            LicenseLimits ll = limits.get(i);

            ContentValues values = new ContentValues();
            values.put("qrcode", qrcode);
            values.put("name", name);
            values.put("active", active);
            if (db.countWhere("license", "qrcode", qrcode) == 0) {
                CalibrationStore.db.insert("license", null, values);
            }
            else {
                CalibrationStore.db.update("license", values, "qrcode = ?", new String[]{qrcode});
            }

            // Limits of the license are rewritten from scratch
            CalibrationStore.db.delete("l_data", "qrcode = ?", new String[]{qrcode});
            // Each limit becomes one l_data row carrying its license's qrcode. Because of the
            // delete above, saving twice does not duplicate rows.
            for (int j = 0; j < ll.names.size(); j++) {
                ContentValues limitValues = new ContentValues();
                limitValues.put("qrcode", qrcode);
                limitValues.put("lls_name", ll.names.get(j));
                limitValues.put("l_count", ll.values.get(j));
                limitValues.put("l_boolean", ll.flags.get(j));
                CalibrationStore.db.insert("l_data", null, limitValues);
            }
        }
    }

    /**
     * Three lists aligned by index; add does not check for an existing name, so a name can appear
     * more than once.
     */
    public static class LicenseLimits{
        public ArrayList<String> names;
        public ArrayList<Double> values;
        public ArrayList<Boolean> flags;

        public LicenseLimits(){
            names = new ArrayList<>();
            values = new ArrayList<>();
            flags = new ArrayList<>();
        }

        public void add(String name, Double value, Boolean bool){
            names.add(name);
            values.add(value);
            flags.add(bool);
        }

        /**
         * Returns the flag of the first entry named al, and false when there is none.
         */
        public boolean isAlEnabled(){
            for (int i = 0; i < names.size(); i++){
                if (names.get(i).equals("al")) return flags.get(i);
            }
            return false;
        }
    }

    /**
     * Active flags are exported as 1 and 0; for example, flags [true, false] become [1,0].
     */
    public static JsonMap toJson(){
        ArrayList<Integer> status = new ArrayList<>();
        for (Boolean flag: activeFlags) {
             status.add(flag ? 1 : 0);
        }

        return new JsonMap(new String[]{"qrcodes", "active_status"}, new Object[]{qrcodes, status});
    }
}
