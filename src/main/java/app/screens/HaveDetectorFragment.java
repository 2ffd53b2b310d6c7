/*
 * Lets the user choose how detector reference values are entered, by QR menu or by manual entry,
 * and routes Cancel and Back to a screen chosen by origin. origin is read once from the activity's
 * pending text in onCreateView, and both onClick and onBackPressed branch on it. When origin is
 * "FromEtalons" or "license", the handlers hand it back through the activity's pendingText before
 * switching screens. With a null origin and at least one stored reference row, the screen goes
 * straight to material selection; a non-null origin hides the progress widgets instead.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationStore;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

/**
 * Экран выбора способа ввода эталонов детектора.
 **/
public class HaveDetectorFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    public Button addEtalonButton, manualEntryButton;
    public Button cancelButton;
    public CalibrationStore database;
    /**
     * Null when no pending text was waiting. Only "FromEtalons" and "license" are acted on; any
     * other non-null value makes Cancel and Back do nothing.
     */
    public String origin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_have_detector, container, false);

        inflater.getContext();
        ProgressBar calibrationProgressBar = (ProgressBar) rootView.findViewById(R.id.CalibrationProgressBar);
        addEtalonButton = (Button) rootView.findViewById(R.id.btn_vvedenieEtalonov);
        manualEntryButton = (Button) rootView.findViewById(R.id.btn_ruchnoyVvodEtalonov);
        cancelButton = (Button) rootView.findViewById(R.id.btn_haveDetectorCancel);

        addEtalonButton.setOnClickListener(this);
        manualEntryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Must run before the count check and before any click, because both read origin.
        origin = ((FirstActivity) getActivity()).takePendingText();

        // Проверка на наличие регистроных сенсоров

        database = new CalibrationStore(getContext());
        Integer count = database.queryInt("SELECT count(*) FROM etalons");
        // A single stored row in the etalons table is enough to count as a registered sensor.
        Boolean registeredSensor = count > 0;
        // Only an entry without origin skips ahead. The replacement is requested, but this method
        // still finishes and returns the inflated view.
        if (registeredSensor && origin == null) {
            ((FirstActivity) getActivity()).replaceFragment(new SelectMaterialFragment());
        }
        // With an origin set, the progress widgets are hidden but keep their space, because
        // INVISIBLE is used rather than GONE.
        if (origin != null) {
            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.CalibrationProgressBar).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.LL_Progress2).setVisibility(View.INVISIBLE);
        }

        return rootView;
    }



    /**
     * Обрабатывает все нажатия на экране
     *
     * @param v - View на котором проиошло событие.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_vvedenieEtalonov:
                // Forwards origin only for the two known values, so the next screen can send the
                // user back to the same caller. Any other origin is dropped.
                if ("FromEtalons".equals(origin) ||
                        "license".equals(origin))
                    ((FirstActivity) getActivity()).pendingText = origin;
                ((FirstActivity) getActivity()).replaceFragment(new QrMenuFragment());
                break;
            case R.id.btn_ruchnoyVvodEtalonov:
                // Same forwarding rule as the QR branch. The extra null check changes nothing,
                // because equals on the literals is already false for null.
                if (origin != null) {
                    if ("FromEtalons".equals(origin) ||
                        "license".equals(origin))
                        ((FirstActivity) getActivity()).pendingText = origin;
                }
                ((FirstActivity) getActivity()).replaceFragment(new ManualEtalonFragment());
                break;
            case R.id.btn_haveDetectorCancel:
                // Without an origin, the sensor flag is cleared before returning to the start
                // screen.
                if (origin == null) {
                    database.setHaveAnySensor(false);
                    ((FirstActivity) getActivity()).replaceFragment(new StartFragment());
                } else {
                    // The pending text is set to "FromMenu" before the etalons screen is created.
                    if ("FromEtalons".equals(origin)) {
                        ((FirstActivity) getActivity()).pendingText = "FromMenu";
                        ((FirstActivity) getActivity()).replaceFragment(new EtalonsFragment());
                    }
                    if ("license".equals(origin))
                        ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
                }
                break;

        }
    }

    /**
     * Обрабатывает событие нажатия аппаратной кнопки Назад.
     */
    @Override
    public void onBackPressed() {
        // Mirrors the Cancel branch of onClick, so changes to either path should be made in both
        // places.
        if (origin == null) {
            database.setHaveAnySensor(false);
            ((FirstActivity) getActivity()).replaceFragment(new StartFragment());
        } else {
            if ("FromEtalons".equals(origin)) {
                ((FirstActivity) getActivity()).pendingText = "FromMenu";
                ((FirstActivity) getActivity()).replaceFragment(new EtalonsFragment());
            }
            if ("license".equals(origin))
                ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
        }
    }
}
