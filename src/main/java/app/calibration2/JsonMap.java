/*
 * Keeps an insertion-ordered key/value map in two parallel lists and writes it out as JSON text by
 * hand. Lookups use List.indexOf, so keys match by equals, the first match wins, and each lookup
 * is a linear scan. Serialization starts in toJsonStyled, which calls toJsonValue for each key and
 * value; toJsonValue dispatches on the runtime type and recurses through nested maps, lists and
 * arrays via toJsonArray. The single_q flag travels down that path and chooses single or double
 * quotes, and whether numbers, maps and arrays are quoted at all.
 */
package app.calibration2;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class JsonMap {
    public ArrayList<Object> keys;
    public ArrayList<Object> values;

    public JsonMap(){
        keys = new ArrayList<>();
        values = new ArrayList<>();
    };

    /**
     * Rejects null lists and lists of different sizes, then copies element by element, so later
     * changes to the caller's lists do not reach this map. Duplicate keys are not checked here;
     * get would return the value of the first one.
     */
    public JsonMap(ArrayList keys, ArrayList values){
        if (keys == null)
            throw new IllegalArgumentException("Key array is Null");

        if (values == null)
            throw new IllegalArgumentException("Value array is Null");

        if (keys.size() != values.size())
            throw new IllegalArgumentException("Wrong arrays size");

        this.keys = new ArrayList<>();
        this.values = new ArrayList<>();

        for (int i = 0; i < keys.size(); i++) {
            this.keys.add(keys.get(i));
            this.values.add(values.get(i));
        }
    }

    /**
     * Same as the list constructor, but the arrays are not null-checked, so a null argument fails
     * with a NullPointerException on length.
     */
    public JsonMap(Object [] keys, Object [] values){
        if (keys.length != values.length)
            throw new IllegalArgumentException("Wrong arrays size");

        this.keys = new ArrayList<>();
        this.values = new ArrayList<>();

        for (int i = 0; i < keys.length; i++) {
            this.keys.add(keys[i]);
            this.values.add(values[i]);
        }
    }

    /**
     * Copies entries through get(key), which returns the first match; a source holding a duplicate
     * key therefore gets that first value in every copied slot. Values are shared, not cloned.
     */
    public JsonMap(JsonMap srcJsonMap){
        keys = new ArrayList<>();
        values = new ArrayList<>();

        for (Object key: srcJsonMap.keys) {
            keys.add(key);
            values.add(srcJsonMap.get(key));
        }
    }

    public JsonMap(String key, JsonMap value){
        keys = new ArrayList<>();
        values = new ArrayList<>();

        keys.add(key);
        values.add(value);
    }

    public JsonMap(String key, Object value){
        keys = new ArrayList<>();
        values = new ArrayList<>();

        keys.add(key);
        values.add(value);
    }

    /**
     * Overwrites the value of an existing key and throws IllegalArgumentException when the key is
     * absent; it never adds a key.
     */
    public void replace(Object key, Object value){
        int x = keys.indexOf(key);
        if (x == -1) throw new IllegalArgumentException("Key found exception");
        values.set(x, value);
    }

    public void put(Object key, Object value){
        putChecked(key, value, true, false);
    }

    /**
     * A new key is appended at the end. For an existing key, checkDup throws; otherwise replace
     * overwrites; with both false the old value is kept silently. put passes checkDup true, so put
     * never overwrites.
     */
    public void putChecked(Object key, Object value, Boolean checkDup, Boolean replace){
        int x = keys.indexOf(key);
        if (x == -1){
            keys.add(key);
            values.add(value);
        }
        else{
            if (checkDup) throw new IllegalArgumentException("Duplicate key exception");
            if (replace) values.set(x, value);
        }
    }

    /**
     * The cast to T is unchecked, so a wrong type only fails as a ClassCastException where the
     * caller uses the result. A missing key throws IllegalArgumentException.
     */
    public <T> T get(Object key){
        int x = keys.indexOf(key);
        if (x == -1) throw new IllegalArgumentException("Key found exception");
        return (T) values.get(x);
    }

    public boolean containsKey(Object key){
        return keys.indexOf(key) != -1;
    }

    /**
     * Any key that is not a String makes the cast fail, and that failure is rethrown as
     * IllegalArgumentException, so no partial list is returned.
     */
    public ArrayList<String> getKeys(){
        try {
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                result.add((String) keys.get(i));
            }
            return result;
        }
        catch (Exception ex){
            throw new IllegalArgumentException("Wrong key type");
        }
    }

    public String toJson() {
        return toJsonStyled(false);
    }

    /**
     * Keys are always passed with single_q true, so a key is quoted even when it is a number.
     * Example: key "a" and value 1 give {"a":1} from toJson, and {'a':'1'} from
     * toJsonStyled(true).
     */
    public String toJsonStyled(boolean single_q) {
        String q = single_q ? "'" : "\"";
        String result = "";

        for (int i = 0; i < keys.size(); i++) {
            result = result + toJsonValue(keys.get(i), q, true) + ":" + toJsonValue(values.get(i), q, single_q);
            if (i < keys.size() - 1)
                result += ",";
        }

        return "{" + result + "}";
    }

    /**
     * Elements are written with quote-all off, so numbers inside the array are bare, while strings
     * use the quote chosen by single_q. The whole array is wrapped in q; with single_q true,
     * [1,"x"] becomes '[1,'x']'.
     */
    public final String toJsonArray(ArrayList ar, boolean single_q, String q){
        String result = "";

        if (!ar.isEmpty()){
            for (int i = 0; i < ar.size(); i++) {
                result += toJsonValue(ar.get(i), single_q ? "'" : "\"", false);
                if (i < ar.size() - 1)
                    result += ",";
            }
        }

        return q + "["+result+"]" + q;
    }

    /**
     * q always quotes text-like values. valueQ equals q only when single_q is true, and otherwise
     * is empty, so numbers, maps and arrays are written bare.
     */
    public String toJsonValue(Object o, String q, boolean single_q) {

        // Text-like values are always quoted; numbers, maps and arrays only when single_q is set
        String valueQ = q;
        if (!single_q) valueQ = "";

        // A null value becomes the quoted text Null, not the JSON literal null.
        if (o == null)
            return q + "Null" + q;

        if (o instanceof String)
            return q + (String) o + q;

        if(o instanceof Integer)
            return valueQ + ((Integer) o).toString() + valueQ;

        if(o instanceof Double){
            Double dval = (Double)o;
            // Infinities are always quoted, because a bare Infinity is not a valid JSON number.
            if (dval == Double.POSITIVE_INFINITY || dval == Double.NEGATIVE_INFINITY){
                return q + dval.toString() + q;
            }

            return valueQ + ((Double) o).toString() + valueQ;
        }

        if(o instanceof Long)
            return valueQ + ((Long) o).toString() + valueQ;

        if(o instanceof Short)
            return valueQ + ((Short) o).toString() + valueQ;

        if(o instanceof Float)
            return valueQ + ((Float) o).toString() + valueQ;

        if(o instanceof Character)
            return q + ((Character) o).toString() + q;

        // Booleans are always quoted, so they come out as the strings "true" or "false".
        if(o instanceof Boolean)
            return q + ((Boolean) o).toString() + q;

        if(o instanceof Class)
            return q + ((Class) o).getName() + q;

        if(o instanceof JsonMap)
            return valueQ + ((JsonMap) o).toJsonStyled(single_q)+ valueQ;

        // A Reading is flattened into a map of five fields. The nested map uses toJson, so its
        // inner quoting is double quotes whatever single_q is.
        if(o instanceof Reading){
            Reading r = (Reading) o;
            return valueQ + new JsonMap(new String[]{"id", "img_b", "img_w", "img_full", "name"},
                    new Object[]{r.index,r.blackIcon, r.whiteIcon, r.fullImage, r.label}).toJson()+ valueQ;
        }

        // The two nested logs are first turned into JsonMap objects, which the recursive call then
        // serializes as nested objects.
        if(o instanceof LogHistory){
            LogHistory h = (LogHistory)o;
            return valueQ + new JsonMap(new String[]{"lh_id", "date", "name", "log_unsaved", "log_saved", "selected_item", "selected_item_name", "comments", "unsaved"},
                    new Object[]{h.ids, h.dates, h.labels, h.unsavedLog.toJson(), h.savedLog.toJson(), h.selectedItem, h.selectedItemName, h.comments, h.unsaved}).toJson()+ valueQ;
        }

        // The stack trace array goes through the isArray branch below, and each element goes
        // through the StackTraceElement branch. Unlike maps, the result is not wrapped in valueQ.
        if(o instanceof Exception)
            return new JsonMap(new String[]{"Message", "StackTrace"}, new Object[]{((Exception) o).getMessage(), ((Exception) o).getStackTrace()}).toJson();

        if(o instanceof StackTraceElement)
            return new JsonMap(new String[]{"FileName", "ClassName", "MethodName", "LineNumber"}, new Object[]{((StackTraceElement) o).getFileName(), ((StackTraceElement) o).getClassName(), ((StackTraceElement) o).getMethodName(), ((StackTraceElement) o).getLineNumber()}).toJson();

        if(o instanceof ArrayList){
            return toJsonArray((ArrayList) o, single_q, valueQ);
        }

        // Any other array, including primitive ones, is read through java.lang.reflect.Array,
        // which boxes each element before it is serialized.
        if(o.getClass().isArray()){
            ArrayList ar = new ArrayList();
            for (int i = 0; i < Array.getLength(o); i++) {
                ar.add(Array.get(o, i));
            }
            return toJsonArray(ar, single_q, valueQ);
        }

        // An unhandled type yields a fixed quoted text, so serialization does not throw, but that
        // value's content is lost.
        return "\"not supportet type\"";
    }
}
