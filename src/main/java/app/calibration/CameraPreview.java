/*
 * Shows a live camera preview on a SurfaceView. The holder callbacks attach the given Camera once
 * the surface exists. On every size or format change they stop the preview, rotate it 90 degrees,
 * reattach the display and frame callback, restart it and request autofocus. surfaceDestroyed does
 * nothing, so the caller stops and releases the camera.
 */
package app.calibration;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public SurfaceHolder holder;
    public Camera camera;
    public Camera.PreviewCallback previewCallback;
    public Camera.AutoFocusCallback focusCallback;

    public CameraPreview(Context context, Camera cam, Camera.PreviewCallback mPreviewCallback, Camera.AutoFocusCallback myAutoFocusCallback) {
        super(context);
        camera = cam;
        previewCallback = mPreviewCallback;
        focusCallback = myAutoFocusCallback;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Before a surface exists there is nothing to attach, so the change is ignored.
        if (this.holder.getSurface() == null) {
            return;
        }
        try {
            // Errors are ignored because the preview may not be running yet.
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Called after startPreview, since autofocus needs a running preview.
            camera.autoFocus(focusCallback);
        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }
}
