/*
 * Inflates the material screen and wires its four buttons to one click handler. It then reads the
 * license store and at once swaps itself out: the license screen opens when no license is active,
 * otherwise the main menu. A click on the done button opens the calibration screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.calibration.PermissionHelper;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

public class SelectMaterialFragment extends Fragment implements View.OnClickListener {

    public View rootView;

    public Button stalButton;
    public Button aluminiButton;
    public Button latunButton;
    public Button gotovoButton;  // Готово (переход на следующий экран)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_select_material, container, false);

        inflater.getContext();

        stalButton = rootView.findViewById(R.id.btn_materialStal);
        aluminiButton = rootView.findViewById(R.id.btn_materialAlumini);
        latunButton = rootView.findViewById(R.id.btn_materialLatun);
        gotovoButton = rootView.findViewById(R.id.btn_selectMaterial_gotovo);

        // All four buttons share this fragment as listener, so onClick tells them apart by view
        // id.
        stalButton.setOnClickListener(this);
        aluminiButton.setOnClickListener(this);
        latunButton.setOnClickListener(this);
        gotovoButton.setOnClickListener(this);

        // Считываем данные лицензии
        PermissionHelper.licenseStore.load(getContext());

        // Переключение фрагментов
        if (PermissionHelper.licenseStore.countActive() == 0) {
            ((FirstActivity)getActivity()).replaceFragment(new LicenseFragment());
        } else {
            ((FirstActivity)getActivity()).replaceFragment(new MainMenuFragment());
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Only the done button has a case; the three material buttons reach this switch and
            // match nothing.
            case R.id.btn_selectMaterial_gotovo:
                // Переключение фрагментов
                ((FirstActivity)getActivity()).replaceFragment(new CalibrationFragment());
                break;
        }
    }
}
