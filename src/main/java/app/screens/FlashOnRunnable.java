/*
 * Turns on the light through the activity's shared camera, opening the camera first if none is
 * held. Torch mode is preferred and flash-on mode is the fallback; when neither is supported the
 * camera is released and the run ends without changes. Otherwise the parameters are applied, the
 * preview is started with a new SurfaceTexture, and flashOn and the button icon are updated.
 */
package app.screens;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.brasavel.android.Fragments.IzmerenieActivity;
import com.brasavel.android.R;

import java.io.IOException;
import java.util.List;

public class FlashOnRunnable implements Runnable{
    public final IzmerenieActivity activity;
    public FlashOnRunnable(IzmerenieActivity activity) {
        this.activity=activity;
    }

    @Override
    public void run() {
        if (activity.camera == null) {
            // An exception from Camera.open is swallowed, and the null check below then ends the
            // run quietly.
            try {
                activity.camera = Camera.open();
            } catch (Exception e) {
            }
        }
        if (activity.camera == null) return;
        activity.cameraParameters = activity.camera.getParameters();
        if (activity.cameraParameters == null)                     return;
        List<String> flashModes = activity.cameraParameters.getSupportedFlashModes();
        if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            activity.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            activity.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else {
            // Releasing and nulling the camera here makes the next block skip, so flashOn stays
            // false and the icon is left alone.
            activity.camera.release();
            activity.camera=null;
        }
        if(activity.camera != null){
            activity.camera.setParameters(activity.cameraParameters);
            activity.camera.startPreview();
            try {
                activity.camera.setPreviewTexture(new SurfaceTexture(0));
                // flashOn and the icon change only when setPreviewTexture succeeds; an IOException
                // leaves the preview started but the state untouched.
                activity.flashOn=true;
                activity.flashButton.setBackground(activity.getResources().getDrawable(R.drawable.flash_on));}
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
