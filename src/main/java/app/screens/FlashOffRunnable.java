/*
 * Turns the light off on the activity's shared camera by setting the flash mode to off, applying
 * the parameters and stopping the preview, then records flashOn as false and swaps the button
 * icon.
 */
package app.screens;

import android.hardware.Camera;

import com.brasavel.android.Fragments.IzmerenieActivity;
import com.brasavel.android.R;

public class FlashOffRunnable implements Runnable{
    public final IzmerenieActivity activity;
    public FlashOffRunnable(IzmerenieActivity activity) {
        this.activity=activity;
    }

    @Override
    public void run() {
        // With no open camera nothing happens, so flashOn and the icon keep their current values.
        if(activity.camera != null){
            activity.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            activity.camera.setParameters(activity.cameraParameters);
            activity.camera.stopPreview();
            activity.flashOn=false;
            activity.flashButton.setBackground(activity.getResources().getDrawable(R.drawable.flash_off));
        }
    }
}
