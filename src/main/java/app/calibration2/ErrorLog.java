/*
 * Records caught exceptions as a rolling log: each add stores a timestamp, the exception and a
 * message at the same index of three parallel lists, and toMap exports the three lists under the
 * keys Time, Err and ErrStr.
 */
package app.calibration2;

import java.util.ArrayList;

public class ErrorLog {

    public ArrayList<Long> times;
    public ArrayList<Exception> errors;
    public ArrayList<String> messages;

    public ErrorLog(){
        times = new ArrayList<>();
        errors = new ArrayList<>();
        messages = new ArrayList<>();
    }

    public void add(Exception exception, String message){
        times.add(System.currentTimeMillis());
        errors.add(exception);
        messages.add(message);

        // Caps the log at 600 entries: the 601st add drops index 0 from all three lists together,
        // so the lists stay aligned.
        if (times.size() > 600){
            times.remove(0);
            errors.remove(0);
            messages.remove(0);
        }
    }

    public JsonMap toMap(){
        return new JsonMap(new String[]{"Time", "Err", "ErrStr"}, new Object[]{times, errors, messages});
    }
}
