/*
 * On click, moves the heater stage's state machine on from its last state: "wait_for_plate" leads
 * to "button_presed" and "wait_button_end" leads to "end". Any other state ignores the click.
 */
package app.calibration2;

import android.view.View;

public class PlateButtonListener implements View.OnClickListener {
    public final CalibrationController.HeaterStage screen;
    public PlateButtonListener(final CalibrationController.HeaterStage screen0) {
        this.screen = screen0;
    }
    @Override
    public void onClick(View v) {
        if (this.screen.stateMachine.lastState().equals("wait_for_plate"))
            this.screen.stateMachine.pushState("button_presed");
        else if (this.screen.stateMachine.lastState().equals("wait_button_end"))
            this.screen.stateMachine.pushState("end");
    }
}
