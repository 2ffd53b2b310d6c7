/*
 * Click handler that closes the save dialog held by the given IzmerenieActivity whenever its view
 * is tapped.
 */
package app.screens;

import android.view.View;

import com.brasavel.android.Fragments.IzmerenieActivity;

public class DismissDialogListener implements View.OnClickListener {
    public final IzmerenieActivity activity;

    public DismissDialogListener(IzmerenieActivity activity) {
        this.activity=activity;
    }
    @Override
    public void onClick(View v) {
        activity.saveDialog.dismiss();
    }
}
