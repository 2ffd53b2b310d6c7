/*
 * Appends the localized activated or not-activated text in parentheses, with no space, to the
 * given text. isActivated is unboxed, so null throws NullPointerException.
 */
package app.calibration2;

import android.content.Context;

import com.brasavel.android.R;

public class StatusLabel {
    public String text;
    public StatusLabel(Context context, final String text0, Boolean isActivated) {
        this.text = text0;
        if (isActivated)
            this.text += "(" +context.getResources().getString(R.string.activated) + ")";
        else
            this.text += "(" +context.getResources().getString(R.string.not_activated)+ ")";
    }
}
