/*
 * Collects static helpers used across the app: Material theme and tint lookups, elevation overlay
 * updates, animator assembly, UTC calendar normalisation, list sorting and filtering, toasts, a
 * form POST, and a period estimator. The estimator smooths a measurement series, finds its peaks
 * and hands equally spaced slices to Regression. The class holds no fields. The estimator reads
 * the shared measurement settings and tone envelope from Calibration and AppState. The calendar
 * helpers build on each other: getCurrentCalendar goes through toUtcDateOnly, which uses
 * copyUtcCalendar and createUtcCalendar.
 */
package c.b.a.a;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.Regression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public final class ViewUtils {
    /**
     * Scales the overlay's own alpha by alphaMod, rounded to the nearest integer, then draws it
     * over the background. For example, an overlay alpha of 200 with alphaMod 0.5 becomes 100
     * before compositing.
     */
    public static int compositeOverlayColor(int backgroundColor, int overlayColor, float alphaMod) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * alphaMod)), backgroundColor);
    }

    /**
     * Only a MaterialShapeDrawable background receives the elevation; any other background, or
     * none, leaves the view untouched.
     */
    public static void setElevation(View view, float elevation) {
        Drawable background = view.getBackground();
        if (background instanceof MaterialShapeDrawable) {
            MaterialShapeDrawable shapeDrawable = (MaterialShapeDrawable) background;
            shapeDrawable.setElevation(elevation);
        }
    }

    /**
     * Does nothing unless the background has its elevation overlay enabled, so in that case the
     * parent elevation keeps whatever was set before.
     */
    public static void updateParentElevation(View view, MaterialShapeDrawable currentBackground) {
        boolean overlayEnabled = currentBackground.isElevationOverlayEnabled();
        if (overlayEnabled) {
            // Sum the elevations of all ancestor views
            ViewParent parent = view.getParent();
            float parentElevation = 0.0f;
            // The walk stops at the first parent that is not a View, which ends it at the top of
            // the view hierarchy; with no View ancestors the sum stays 0.
            while (parent instanceof View) {
                parentElevation += ((View) parent).getElevation();
                parent = parent.getParent();
            }
            currentBackground.setParentAbsoluteElevation(parentElevation);
        }
    }

    /**
     * Joins the values with ", ", each rendered with the given number of decimals through
     * String.format in the default locale, which picks the decimal separator. For example, [1.0,
     * 2.5] with decimals 2 gives "1.00, 2.50", and an empty list gives an empty string.
     */
    public static String formatValues(ArrayList<Double> cValues, int decimals) {
        String output = "";
        for (int i = 0; i < cValues.size(); i++) {
            output = new StringBuilder(output).append(String.format(new StringBuilder("%.").append(String.valueOf(decimals)).append("f").toString(), cValues.get(i))).toString();

            if (i < cValues.size() - 1) {
                output = output + ", ";
            }
        }
        return output;
    }

    /**
     * Estimates a repeating pattern in the series. It smooths the data, marks peaks in the ratio
     * of neighbouring smoothed values and takes the shortest spacing between peaks as the period.
     * It then passes one period-long slice of raw data after each peak except the last to
     * Regression.fitValues. An empty list comes back when fewer than two peaks are found or when
     * the shortest spacing is too short for the current tone's envelope.
     */
    public static ArrayList<Double> estimatePeriod(ArrayList<Double> cValues) {
        // Smooth the data with ten passes of a three-point moving average
        ArrayList<ArrayList<Double>> filteredData = new ArrayList<>();
        filteredData.add(new ArrayList<>(cValues));
        // Each pass n reads only pass n-1, so filteredData keeps all eleven lists. At the first
        // and last index only two terms fall in range, but the sum is still divided by 3.
        for (int n = 1; n < 11; n++) {
            filteredData.add(new ArrayList<Double>());
            for (int i = 0; i < cValues.size(); i++) {
                double sum = 0;
                for (int k = i - 1; k <= i + 1; k++)
                    if (k >= 0 && k < cValues.size())
                        sum += filteredData.get(n - 1).get(k);
                filteredData.get(n).add(sum / 3);
            }
        }
        // Only the eleventh list, the result of the tenth smoothing pass, is used from here on.
        ArrayList<Double> lastMAFilter = filteredData.get(filteredData.size() - 1);

        // Ratios of neighbouring values; peaks are the runs above the middle of their range
        ArrayList<Double> threshold = new ArrayList<>();
        double uph = 0, lor = Double.MAX_VALUE;
        // threshold has one entry fewer than the series. uph starts at 0 and lor at
        // Double.MAX_VALUE, so with fewer than two values no ratio is formed and the method ends
        // with an empty result.
        for (int i = 0; i < lastMAFilter.size() - 1; i++) {
            double a = lastMAFilter.get(i) / lastMAFilter.get(i + 1);
            threshold.add(a);
            if (a > uph) uph = a;
            if (a < lor) lor = a;
        }
        double mid = (lor + uph) / 2;

        ArrayList<Integer> pointIndexes = new ArrayList<>();
        ArrayList<Integer> pointIntervals = new ArrayList<>();
        boolean peakStarted = false;
        double peakValue = 0;
        int prospectPoint = 0;
        // A peak is a run of ratios above mid. Within a run the index of the largest ratio is
        // kept, and it is recorded when the run ends; a run still open at the end of the list is
        // never recorded. For example, ratios 1, 3, 5, 2, 1, 4, 1 give mid 3, peaks at 2 and 5,
        // and one interval of 3.
        for (int i = 0; i < threshold.size(); i++) {
            if (threshold.get(i) > mid) {
                if (!peakStarted) peakStarted = true;
                if (threshold.get(i) > peakValue) {
                    peakValue = threshold.get(i);
                    prospectPoint = i;
                }
            } else {
                if (peakStarted) {
                    pointIndexes.add(prospectPoint);
                    if (pointIndexes.size() > 1) {
                        pointIntervals.add(pointIndexes.get(pointIndexes.size() - 1) - pointIndexes.get(pointIndexes.size() - 2));
                    }
                    peakStarted = false;
                    peakValue = 0;
                }
            }
        }

        // At least two recorded peaks are needed before any interval exists.
        if (pointIntervals.size() == 0) return new ArrayList<>();

        // Sort the intervals ascending so the shortest one comes first
        for (int j = pointIntervals.size(); --j > 0; ) {
            for (int i = 0; i < j; i++) {
                if (pointIntervals.get(i) > pointIntervals.get(i + 1)) {
                    int temp = pointIntervals.get(i);
                    pointIntervals.set(i, pointIntervals.get(i + 1));
                    pointIntervals.set(i + 1, temp);
                }
            }
        }

        // After sorting, p is the shortest interval. It must reach 90% of envelopeLength plus numPoints
        // and is then capped at numPoints.
        int p = pointIntervals.get(0);
        // pIndex selects both the envelope and the tone, and numPoints is the envelope's size.
        int pIndex = Calibration.measurementSession.settings.pointIndex;
        int numPoints = AppState.toneController.getEnvelope(pIndex).size();
        // For example, envelopeLength 40 and numPoints 60 require p of at least 90; a p of 120
        // passes this check and is then cut to 60.
        if (p < (AppState.toneController.tones.get(pIndex).envelopeLength + numPoints) * 0.9)
            return new ArrayList<>();
        if (p > numPoints) p = numPoints;

        Regression regression = new Regression();

        // Holds one slice of p points per peak except the last. With peaks at 10, 80 and 150 and p
        // of 60, the arrays hold 120 entries.
        int flatLength = p * (pointIndexes.size() - 1);
        double[] date = new double[flatLength];

        double[] dateRange = new double[p];
        // dateRange spreads p x-values from 1 to numPoints as 1 + i / step. For p 3 and numPoints
        // 5, step is 0.5 and the x-values are 1, 3, 5; when p equals numPoints they run 1 through
        // numPoints.
        double step = (p - 1) / ((double) numPoints - 1);
        for (int i = 0; i < p; i++)
            dateRange[i] = 1 + i / step;

        // Every slice reuses the same x-values, laid end to end.
        for (int i = 0; i < pointIndexes.size() - 1; i++) {
            System.arraycopy(dateRange, 0, date, i * p, p);
        }

        double[] values = new double[flatLength];
        // Values come from the raw cValues, not the smoothed series, starting one past each peak.
        // Consecutive peaks are at least p apart, and every peak index is below the series length
        // minus one, so the largest index, pointIndexes.get(i) + p, stays inside cValues.
        for (int i = 0; i < pointIndexes.size() - 1; i++) {
            for (int j = 0; j < p; j++) {
                values[i * p + j] = cValues.get(pointIndexes.get(i) + j + 1);
            }
        }

        // The result list comes straight from Regression.fitValues, given the x-values, the sliced
        // values, 2 and numPoints.
        return regression.fitValues(date, values, 2, numPoints);
    }

    /**
     * Returns a new array as long as from, zero except for the copied run placed at destPos. For
     * example, from of length 5 with srcPos 1, destPos 0 and length 2 gives [from[1], from[2], 0,
     * 0, 0]. Out-of-range positions make System.arraycopy throw IndexOutOfBoundsException.
     */
    public static double[] copyRange(double[] from, int srcPos, int destPos, int length) {
        double[] b = new double[from.length];
        System.arraycopy(from, srcPos, b, destPos, length);
        return b;
    }

    /**
     * Only type 1 yields CutCornerTreatment; 0 and every other value yield RoundedCornerTreatment.
     */
    public static CornerTreatment createCornerTreatment(int type) {
        if (type != 0) {
            return type != 1 ? new RoundedCornerTreatment() : new CutCornerTreatment();
        }
        return new RoundedCornerTreatment();
    }

    /**
     * The view's canonical class name only feeds the error message. getCanonicalName returns null
     * for anonymous and local classes, which then prints as null.
     */
    public static int getThemeAttrData(View view, int attr) {
        Context context = view.getContext();
        String canonicalName = view.getClass().getCanonicalName();
        return getThemeAttrOrThrow(context, attr, canonicalName);
    }

    /**
     * Returns the resolved attribute's raw data field. When the theme has no value, an
     * IllegalArgumentException names the caller and the attribute's resource name.
     */
    public static int getThemeAttrOrThrow(Context context, int attributeResId, String errorMessageComponentName) {
        TypedValue value = resolveThemeAttribute(context, attributeResId);
        if (value != null) {
            return value.data;
        }
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", errorMessageComponentName, context.getResources().getResourceName(attributeResId)));
    }

    /**
     * A resource id is loaded through AppCompatResources first. A missing value, a zero id or a
     * null load falls back to the array's own getColorStateList.
     */
    public static ColorStateList readColorStateList(Context context, TintTypedArray styledAttributes, int index) {
        int resourceId;
        if (styledAttributes.hasValue(index) && (resourceId = styledAttributes.getResourceId(index, 0)) != 0) {
            ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
            if (colorStateList != null) {
                return colorStateList;
            }
        }
        return styledAttributes.getColorStateList(index);
    }

    /**
     * Follows the same lookup order as readColorStateList, for drawables in a plain TypedArray.
     */
    public static Drawable readDrawable(Context context, TypedArray typedArray, int index) {
        int id;
        if (typedArray.hasValue(index) && (id = typedArray.getResourceId(index, 0)) != 0) {
            Drawable drawable = AppCompatResources.getDrawable(context, id);
            if (drawable != null) {
                return drawable;
            }
        }
        return typedArray.getDrawable(index);
    }

    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Returns midnight UTC of the current UTC date, not the local date. An instant at 01:00 in a
     * UTC+3 zone still falls on the previous UTC day, so that day's midnight is returned.
     */
    public static Calendar getCurrentCalendar() {
        return toUtcDateOnly(Calendar.getInstance());
    }

    /**
     * The cleared calendar has no fields set, so reading its time gives the epoch instant; callers
     * then set only the fields they need.
     */
    public static Calendar createUtcCalendar()
    {
        return copyUtcCalendar(null);
    }

    public static Calendar copyUtcCalendar(Calendar other)
    {
        Calendar cal = Calendar.getInstance(getUtcTimeZone());

        // Only the instant is copied from other, so its time zone is dropped and field values are
        // recomputed in UTC.
        if (other == null)
        {
            cal.clear();
        }
        else
        {
            cal.setTimeInMillis(other.getTimeInMillis());
        }

        return cal;
    }

    /**
     * A NaN value fails both comparisons and is returned as is. Because min is checked first, if
     * min exceeds max, values below min give min and all others give max.
     */
    public static double clampDouble(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Checks in the same order as clampDouble, so the same min-over-max behaviour applies.
     */
    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * amount 0 gives a and 1 gives b, and amount is not clamped. With a 10 and b 20, amount 0.25
     * gives 12.5 and amount 2 gives 30.
     */
    public static float lerpFloat(float a, float b, float amount) {
        return amount * b + (1.0F - amount) * a;
    }

    /**
     * Looks up activities that handle the market URI for this package. If one belongs to the
     * package name checked below, the intent targets it explicitly; otherwise the web store page
     * is opened through whatever handles https links.
     */
    public static void openAppInMarket(Context c){
        final String appPackageName = c.getPackageName();
        final String market = "market://details?id=" + appPackageName;
        final String googlePlay = "https://play.google.com/store/apps/details?id=" + appPackageName;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Boolean isDownloaded = false;
        intent.setData(Uri.parse(market));
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : list){
            if(resInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")){
                ComponentName cn = new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);
                // The flags launch the target as a new task, reset that task if needed and clear
                // activities above the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(cn);
                c.startActivity(intent);
                isDownloaded = true;
                break;
            }
        }
        // Runs only when no resolved activity belonged to the checked package, which includes the
        // case where none resolved at all.
        if(!isDownloaded){
            final Intent marketWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlay));
            c.startActivity(marketWeb);
        }
    }

    /**
     * Maps integer tint-mode codes to PorterDuff modes: 3 to SRC_OVER, 5 to SRC_IN, 9 to SRC_ATOP,
     * 14 to MULTIPLY, 15 to SCREEN and 16 to ADD. Every other code, listed or not, returns
     * defaultMode.
     */
    public static PorterDuff.Mode parsePorterDuffMode(int tintMode, PorterDuff.Mode defaultMode) {
        switch(tintMode) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                return defaultMode;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
        }
    }

    /**
     * The longest start delay plus duration among the animators sets the length of a do-nothing
     * ValueAnimator. That animator is inserted at the front of the caller's list, so the list must
     * be mutable and grows by one. An empty list yields a zero-length placeholder as the set's
     * only member.
     */
    public static void playAnimatorsTogether(AnimatorSet set, List<Animator> animations) {
        int animatorCount = animations.size();
        long totalDuration = 0L;

        int index;
        for(index = 0; index < animatorCount; ++index) {
            Animator animator = animations.get(index);
            long total = animator.getStartDelay() + animator.getDuration();
            totalDuration = Math.max(totalDuration, total);
        }

        // Empty animator that keeps the set running as long as its longest member
        ValueAnimator delayAnimator = ValueAnimator.ofInt(0, 0);
        delayAnimator.setDuration(totalDuration);
        animations.add(0, delayAnimator);
        set.playTogether(animations);
    }

    /**
     * Passing true resolves references, so an attribute that points to another resource yields
     * that resource's value. A null result means the theme has no value for the attribute.
     */
    public static TypedValue resolveThemeAttribute(Context context, int attributeId) {
        TypedValue attribute = new TypedValue();
        return context.getTheme().resolveAttribute(attributeId, attribute, true) ? attribute : null;
    }

    /**
     * Only a value of boolean type counts; an unresolved attribute, or one of any other type,
     * returns defaultValue.
     */
    public static boolean resolveThemeBoolean(Context context, int resId, boolean defaultValue) {
        TypedValue attribute = resolveThemeAttribute(context, resId);
        boolean result = defaultValue;
        if (attribute != null && attribute.type == TypedValue.TYPE_INT_BOOLEAN) {
            result = attribute.data != 0;
        }

        return result;
    }

    /**
     * The color is taken for the drawable's current state, or 0 when the list has no match. A null
     * tint or mode returns null instead of a filter.
     */
    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint != null && tintMode != null) {
            return new PorterDuffColorFilter(tint.getColorForState(drawable.getState(), 0), tintMode);
        } else
            return null;
    }

    /**
     * A null array gives an empty list. An element that is not a number makes getDouble throw
     * JSONException, so no partial list is returned.
     */
    public static ArrayList<Double> parseDoubleList(JSONArray jsonArray) throws JSONException {
        ArrayList<Double> result = new ArrayList<Double>();
        if(jsonArray!=null) {
            for (int i=0;i<jsonArray.length();i++){
                result.add(jsonArray.getDouble(i));
            }
        }
        return result;
    }

    /**
     * Sorts ascending in place with a bubble sort. The strict comparison leaves equal elements in
     * order and never swaps a NaN.
     */
    public static void sortDoubles(double[] a) {
        for(int j = a.length - 1; j > 0; --j) {
            for(int i = 0; i < j; ++i) {
                if(a[i] > a[i + 1]) {
                    double temp = a[i];
                    a[i] = a[i + 1];
                    a[i + 1] = temp;
                }
            }
        }
    }

    /**
     * Bubble-sorts rows by the given column, ascending, or descending when backward is set; ties
     * keep their order. Each swap stores fresh copies of both rows, so a row object the caller
     * held is no longer in the list once it has moved. Every row must have an entry at column.
     */
    public static void sortRowsByColumn(ArrayList<ArrayList<Double>> a, int column, boolean backward) {
        for(int j = a.size(); --j > 0;) {
            for(int i = 0; i < j; ++i) {
                if((!backward && a.get(i).get(column) > a.get(i + 1).get(column)) || (backward && (a.get(i).get(column) < a.get(i + 1).get(column)))) {
                    ArrayList<Double> temp = new ArrayList<>(a.get(i));
                    a.set(i, new ArrayList<>(a.get(i + 1)));
                    a.set(i + 1, new ArrayList<>(temp));
                }
            }
        }
    }

    /**
     * An empty list returns -Double.MAX_VALUE, and NaN entries never win the comparison.
     */
    public static double maxValue(ArrayList<Double> array) {
        double max = -Double.MAX_VALUE;
        for(double elem : array) {
            if(elem > max) max = elem;
        }
        return max;
    }

    /**
     * Shows a long toast at the top of the screen. Any exception, such as one from a thread
     * without a Looper, is swallowed.
     */
    public static void showToast(Context context, String text) {
        try {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0,0);
            toast.show();
        } catch(Exception e) {}
    }

    /**
     * Behaves like showToast, but Resources.NotFoundException from an unknown id is also
     * swallowed.
     */
    public static void showToastFromResource(Context context, int resource) {
        try{
            String text = context.getResources().getString(resource);
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0,0);
            toast.show();
        } catch(Exception e){}
    }

    /**
     * POSTs data URL-encoded as one string and returns the first line of a 200 response body. An
     * empty body gives an empty string, and any other status gives null. Connect and read timeouts
     * are 4 and 8 seconds; network failures throw IOException.
     */
    public static String postRequest(String urlAddress, boolean isSecure, String data) throws IOException {
        URL url = new URL(urlAddress);
        String line = null;
        StringBuffer sb;
        BufferedReader reader;
        OutputStreamWriter wr;

        // Both branches are identical apart from the connection type. The cast to
        // HttpsURLConnection needs an https address, while the plain branch accepts either scheme.
        if(isSecure) {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            wr = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
            // The whole string is encoded, so characters such as = and & in data arrive
            // percent-encoded.
            wr.write(URLEncoder.encode(data, "UTF-8"));
            wr.flush();
            wr.close();
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpsURLConnection.HTTP_OK) {
                return null; }
            reader = new BufferedReader( new InputStreamReader(connection.getInputStream()));
            sb = new StringBuffer("");
            line = reader.readLine();
            if(line != null)
                sb.append(line);
        }
        else {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            wr = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
            wr.write(URLEncoder.encode(data, "UTF-8"));
            wr.flush();
            wr.close();
            int statusCode = connection.getResponseCode();
            if (statusCode !=  HttpURLConnection.HTTP_OK) {
                return null; }
            reader = new BufferedReader( new InputStreamReader(connection.getInputStream()));
            sb = new StringBuffer("");
            line = reader.readLine();
            if(line != null)
                sb.append(line);
        }
        // reader is always assigned before this point, because non-200 responses return earlier in
        // both branches.
        reader.close();
        return sb.toString();
    }

    /**
     * Each call builds a new CalibrationStore for the context and saves the "StartW" entry with
     * filePath and val; the 0 and 0.0 arguments are passed as given.
     */
    public static void logStartEvent(Context c, String filePath, Boolean val){
        CalibrationStore cS = new CalibrationStore(c);
        cS.saveParam("StartW", 0, filePath, val, 0.0);
    }

    /**
     * A null element throws NullPointerException on unboxing, and sums beyond the int range wrap
     * around.
     */
    public static Integer sumIntegers(Integer[] args) {
        int res = 0;
        for (int a : args) {
            res += a;
        }
        return res;
    }

    public static double sumDoubles(double[] args) {
        double res = 0;
        for (double a : args) {
            res += a;
        }
        return res;
    }

    /**
     * Keeps each list item found in filter when isExcludingFilter is false, or not found when it
     * is true, preserving order and duplicates. For example, list [a, b, a] with filter [a] gives
     * [a, a] in include mode or [b] in exclude mode. Matching calls equals on the list item, so a
     * null item throws NullPointerException.
     */
    public static ArrayList<String> filterStrings(ArrayList<String> list, ArrayList<String> filter, boolean isExcludingFilter) {
        ArrayList<String> filteredList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            boolean included = false;
            for (int j = 0; j < filter.size(); j++) {
                if (list.get(i).equals(filter.get(j))) {
                    included = true;
                    break;
                }
            }
            if (isExcludingFilter && !included || !isExcludingFilter && included) filteredList.add(list.get(i));
        }
        return filteredList;
    }

    /**
     * revealWidget must be a View and already hold a RevealInfo, or IllegalStateException is
     * thrown; that info's radius is passed as the circle's start radius.
     */
    public static Animator createRevealAnimator(CircularRevealWidget revealWidget, float centerX, float centerY, float endRadius) {
        // The ObjectAnimator drives the widget's reveal property toward the target circle while
        // the platform circular reveal clips the view. Both run together in one new AnimatorSet,
        // whose timing the caller sets.
        CircularRevealWidget.RevealInfo revealInfo = new CircularRevealWidget.RevealInfo(centerX, centerY, endRadius);
        ObjectAnimator revealAnimator =
                ObjectAnimator.ofObject(
                        revealWidget,
                        CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                        CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                        revealInfo);

        CircularRevealWidget.RevealInfo revealInfoFinal = revealWidget.getRevealInfo();
        if (revealInfoFinal == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        // The center is truncated to int for the platform animator, while the property animator
        // keeps the float center.
        Animator revealCircle =
                ViewAnimationUtils.createCircularReveal(
                        (View) revealWidget, (int) centerX, (int) centerY, revealInfoFinal.radius, endRadius);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(revealAnimator, revealCircle);
        return set;
    }

    public static float distance(float startX, float startY, float endX, float endY) {
        float xDiff = endX - startX;
        float yDiff = endY - startY;
        return (float) Math.hypot(xDiff, yDiff);
    }

    /**
     * At display density 2.0, 16 dp gives 32.0 px; the result is not rounded.
     */
    public static float dpToPx(Context context, int dimension) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, context.getResources().getDisplayMetrics());
    }

    /**
     * Every slot holds the same filler reference; an n of zero or less gives an empty list.
     */
    public static ArrayList<Double> createFilledList(int n, Double filler) {
        ArrayList<Double> list = new ArrayList<>();

        for(int i = 0; i < n; i++)
            list.add(filler);

        return list;
    }

    /**
     * Every slot holds the same array instance, so a write through one entry shows in all of them.
     */
    public static ArrayList<double[]> createArrayList(int n, double[] in) {
        ArrayList<double[]> list = new ArrayList<>();

        for(int i = 0; i < n; i++)
            list.add(in);

        return list;
    }

    /**
     * Unlike createArrayList, each entry is an independent shallow copy of in.
     */
    public static ArrayList<ArrayList<Double>> createListOfCopies(int n, ArrayList<Double> in) {
        ArrayList<ArrayList<Double>> list = new ArrayList<>();

        for(int i = 0; i < n; i++)
            list.add(new ArrayList<>(in));

        return list;
    }

    /**
     * Works like getThemeAttrOrThrow but returns defaultValue instead of throwing.
     */
    public static int getThemeAttrOr(Context appContext, int attributeResId, int defaultValue)
    {
        TypedValue value = resolveThemeAttribute(appContext, attributeResId);
        return (value != null) ? value.data : defaultValue;
    }

    /**
     * Uses the same lookup as readColorStateList, taking a plain TypedArray.
     */
    public static ColorStateList readColorStateListFromArray(Context appContext, TypedArray attributes, int slot)
    {
        int colorResourceId;

        if (attributes.hasValue(slot))
        {
            colorResourceId = attributes.getResourceId(slot, 0);
            if (colorResourceId != 0)
            {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(appContext, colorResourceId);
                if (colorStateList != null)
                {
                    return colorStateList;
                }
            }
        }

        return attributes.getColorStateList(slot);
    }

    /**
     * Returns a new UTC calendar at midnight of the date the given instant falls on in UTC; the
     * input is not modified. A null input becomes the cleared calendar, which gives midnight of
     * the epoch day.
     */
    public static Calendar toUtcDateOnly(Calendar cal)
    {
        Calendar src = copyUtcCalendar(cal);
        Calendar result = createUtcCalendar();
        result.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DATE));
        return result;
    }
}
