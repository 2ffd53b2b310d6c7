/*
 * Click handler that dismisses the dialog held in the static CalibrationClient.updateDialog field.
 */
package app.calibration;

import android.view.View;

public class DismissClickListener implements View.OnClickListener
{
    public DismissClickListener (CalibrationClient calibrationClient) { }

    @Override
    public void onClick (View v) {
        CalibrationClient.updateDialog.dismiss();
    }
}
