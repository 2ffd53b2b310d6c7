/*
 * On every click, pushes "breaking" onto the heater stage's state machine, whatever its current
 * state.
 */
package app.calibration2;

import android.view.View;

public class BreakClickListener implements View.OnClickListener {
    public final CalibrationController.HeaterStage screen;
    public BreakClickListener(final CalibrationController.HeaterStage screen0) {
        this.screen = screen0;
    }
    @Override
    public void onClick(View v) {
        this.screen.stateMachine.pushState("breaking");
    }
}
