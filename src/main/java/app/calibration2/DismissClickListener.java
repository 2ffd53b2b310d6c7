/*
 * On click, marks the heater progress dialog inactive first, then dismisses its controller's
 * heatDialog.
 */
package app.calibration2;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final CalibrationController.HeaterProgress dialog;
    public DismissClickListener(final CalibrationController.HeaterProgress dialog0) {
        this.dialog = dialog0;
    }
    @Override
    public void onClick(View v) {
        this.dialog.active = false;
        this.dialog.controller.heatDialog.dismiss();
    }
}
