/*
 * Walks the app by hand under Robolectric instead of checking it: no assertion is made, and the
 * results are only printed. After the start, the activity field always holds the newest activity
 * built. follow advances it through every explicit intent the app starts, and top, find and print
 * read it, so each tap acts on whatever screen follow last reached. The walk stops at the first
 * entry whose button or field is not on screen.
 */
package com.brasavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.calibration.PermissionHelper;

/**
 * The host's part of a start, run by the README's start command: launches PermissionsActivity as the
 * launcher would (its server setting pointed at the server stand-in on 127.0.0.1), answers its
 * permission request as a user tapping "Allow" would, follows the
 * activities it starts and prints what the screen shows. -Dtaps="text,text" taps those buttons in
 * turn, printing the screen after each; an entry "=text" types text into the first field shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    Activity activity;

    @Test
    public void start() {
        // CloseGuard is turned off, so resources left open during the walk raise no reports.
        dalvik.system.CloseGuard.setEnabled(false);
        AppHarness.server();
        activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PermissionHelper.requiredPermissions);
        // Request code 1 with a new int array, all zeros, i.e. PERMISSION_GRANTED for every
        // permission; the grant above makes later permission checks agree.
        activity.onRequestPermissionsResult(1, PermissionHelper.requiredPermissions, new int[PermissionHelper.requiredPermissions.length]);
        follow();
        print();
        String taps = System.getProperty("taps", "");
        // An empty property gives no taps; entries are split on commas, so button text containing
        // a comma cannot be tapped.
        for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
            if (text.trim().startsWith("=")) {
                // Typing fills the first field of the showing dialog or else of the screen, and
                // neither follows intents nor prints.
                EditText field = (EditText) find(top(), null);
                System.out.println("== type \"" + text.trim().substring(1) + "\"" + (field == null ? ": no field on screen" : ""));
                if (field == null) break;
                field.setText(text.trim().substring(1));
                continue;
            }
            View button = find(top(), text.trim());
            System.out.println("== tap \"" + text.trim() + "\"" + (button == null ? ": not on screen" : ""));
            if (button == null) break;
            button.performClick();
            follow();
            print();
        }
    }

    /** Waits a second, as a user looks at the screen, and starts each activity asked for, as the system would. */
    void follow() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next;
        // Each intent is taken from the newest activity, so chains of starts are followed; the
        // loop ends when none is queued or an intent has no component, such as an implicit share.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Running the new activity's queued work lets it start the next one before the loop
            // checks again.
            ShadowLooper.idleMainLooper();
        }
    }

    View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is still showing takes precedence over the activity's window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    void print() {
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        dump(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            dump(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void dump(View view) {
        // An invisible or gone view hides its whole subtree; clickable texts print in brackets.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view.isClickable() ? "  [" : "  ") + ((TextView) view).getText() + (view.isClickable() ? "]" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
    }

    /** The visible clickable view showing text, or with text null the first visible text field. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Depth-first in child order, so the first match wins; with text null any visible EditText
        // matches, and otherwise only a clickable TextView whose text equals the entry exactly.
        if (text == null ? view instanceof EditText : view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
