/*
 * Scans barcodes from the camera preview with ZBar and shows the decoded text, or returns it in
 * the QrCode extra when the intent sets ResultOnly. Each frame reaches the scanner through
 * previewCallback, and a hit stops the preview. The scan button restarts scanning after a hit.
 * Focusing loops: autoFocusCallback posts autoFocusRunnable one second later, and the runnable
 * focuses again while autoFocusEnabled holds. The camera is released in onPause and reopened in
 * onResume.
 */
package com.brasavel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.calibration.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QR_CodeActivity extends AppCompatActivity {
	public Camera camera;
	public CameraPreview cameraPreview;
	public Handler handler;
	public TextView scanText;
	public Button scanButton;
	public ImageScanner scanner;

	public boolean hasResult = false;
	public boolean autoFocusEnabled = true;

	public Boolean resultOnly;

	public Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			// Clearing the flag ends the loop, since no focus call then reposts this runnable.
			if (autoFocusEnabled)
				camera.autoFocus(autoFocusCallback);
		}
	};

	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Y800 reads the first width times height bytes as 8-bit grayscale, e.g. 307200 bytes
			// for a 640 by 480 preview.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols decoded; any hit stops the frames so a later
			// one cannot overwrite the result.
			int result = scanner.scanImage(barcode);
			if (result != 0) {
				autoFocusEnabled = false;
				QR_CodeActivity.this.camera.setPreviewCallback(null);
				QR_CodeActivity.this.camera.stopPreview();
				
				SymbolSet syms = scanner.getResults();

				for (Symbol sym : syms) {
					scanText.setText("barcode result " + sym.getData());
					hasResult = true;
					if (resultOnly) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("QrCode", sym.getData());
						setResult(Activity.RESULT_OK, returnIntent);     
						finish();
					}
				}
			}
		}
	};

	public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};

	static {
		// Loaded once when the class loads, before any ImageScanner is made.
		System.loadLibrary("iconv");
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		{
			scanText = (TextView) findViewById(R.id.scanText);
			scanButton = (Button) findViewById(R.id.ScanButton);

			resultOnly = getIntent().getBooleanExtra("ResultOnly", false);
			if (resultOnly)
			{
				scanButton.setEnabled(false);
				scanButton.setVisibility(View.GONE);
			}
		}

		// set orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		handler = new Handler();

		// get camera
		if (!openCamera())
			return;
		
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to every symbology. A density of 3 scans every third
		// row and column, so a 480-row frame gets 160 row passes.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		cameraPreview = new CameraPreview(
				this, 
				camera,
				previewCallback, autoFocusCallback);
		FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
		preview.addView(cameraPreview);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a scan is still running, clicks do nothing.
				if (hasResult)
				{
					hasResult = false;
					scanText.setText("Scanning...");
					QR_CodeActivity.this.camera.setPreviewCallback(previewCallback);
					QR_CodeActivity.this.camera.startPreview();
					autoFocusEnabled = true;
					QR_CodeActivity.this.camera.autoFocus(autoFocusCallback);
				}
			}
		});
	}

	/**
	 * Without a camera (none, busy or not allowed) there is nothing to scan: the screen closes
	 * with no result, as when the user leaves it, and false is returned.
	 */
	private boolean openCamera() {
		try
		{
			camera = Camera.open();
		}
		catch(Exception e)
		{}
		// finish only schedules closing, so callers return at once on false.
		if (camera == null)
			finish();
		return camera != null;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The callback is removed before release so no frame reaches the scanner. camera is set to
		// null so that onResume reopens it.
		if (camera != null)
		{
			autoFocusEnabled = false;
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The camera released in onPause is opened again and handed to the preview, which starts it
		// and the focus loop on its surface; without a camera the screen closes as in onCreate.
		if (camera == null)
		{
			if (!openCamera())
				return;
			// Without this the preview would keep using the released camera.
			cameraPreview.camera = camera;
			autoFocusEnabled = true;
			cameraPreview.surfaceChanged(cameraPreview.holder, 0, 0, 0);
		}
	}
}
