/*
 * Builds the settings screen: buttons that open other screens or dialogs, a spinner whose unit
 * choice is stored at once, and the flow that sets up a calibration run. That flow goes from
 * showCalibrationStart, optionally through the base-material dialog in showOsnovaDialog, then
 * showCalibrationType, and ends in startCalibration. startCalibration stores the choices in
 * Calibration.dataStore and swaps in CalibrationFragment. The dialog field is shared by every
 * dialog this class opens, so each close handler dismisses whichever dialog was assigned last.
 * When the view is created, a stored StartW value can launch that flow straight away.
 */
package app.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.VersionInfo;
import app.calibration2.LicenseManager;
import app.calibration2.OsnovLoader;
import c.b.a.a.ViewUtils;

import java.util.ArrayList;

public class SettingsFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    /**
     * Reassigned each time a dialog is shown; handlers read it at click time, not when they are
     * created.
     */
    public Dialog dialog;
    public Button testButton, updateButton, etalonButton, osnovaButton,
            kalibrovkaButton, licenceButton, versionButton, backButton, temiButton;
    public Spinner unitSpinner, graphSpinner;
    public String[] graphNames, unitNames;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        testButton = rootView.findViewById(R.id.btn_test);

        // INVISIBLE hides the test button but keeps its place in the layout.
        if (LicenseManager.testMode) {
            testButton.setVisibility(View.VISIBLE);
        }
        else {
            testButton.setVisibility(View.INVISIBLE);
        }

        updateButton = rootView.findViewById(R.id.btn_update);
        temiButton = rootView.findViewById(R.id.btn_temi);
        etalonButton = rootView.findViewById(R.id.btn_etalon);
        osnovaButton = rootView.findViewById(R.id.btn_materialOsnovaniya);

        kalibrovkaButton = rootView.findViewById(R.id.btn_kalibrovka);
            licenceButton = rootView.findViewById(R.id.btn_licence);
            versionButton = rootView.findViewById(R.id.btn_versiaPO);
            backButton = rootView.findViewById(R.id.btn_settings_back);

        // These two stay in the layout but hidden; onClick has no case for their ids, so a click
        // on either does nothing.
        temiButton.setVisibility(View.INVISIBLE);
        osnovaButton.setVisibility(View.INVISIBLE);

        // Unit names come from the shared config store in list order, so a spinner position equals
        // the index kept in configStore.index.
        unitNames = Calibration.configStore.names.toArray(new String[0]);
        graphNames = getResources().getStringArray(R.array.array_grafik);

        unitSpinner = rootView.findViewById(R.id.spinner_ediniciIzmereniya);
        graphSpinner = rootView.findViewById(R.id.spinner_grafik);
        graphSpinner.setVisibility(View.INVISIBLE);

        ArrayAdapter<String> unitSpinnerAdapter =
                new ArrayAdapter<String>(this.getContext(), R.layout.listview_item_edinici_izmereniya,
                        R.id.txt_edinici, unitNames);

        ArrayAdapter<String> graphSpinnerAdapter =
                new ArrayAdapter<String>(this.getContext(), R.layout.listview_item_edinici_izmereniya,
                        R.id.txt_edinici, graphNames);

        unitSpinner.setPrompt(getResources().getString(R.string.edinici_izmereniya));
        unitSpinner.setAdapter(unitSpinnerAdapter);
        unitSpinner.setSelection(Calibration.configStore.index);

        graphSpinner.setPrompt(getResources().getString(R.string.grafik));
        graphSpinner.setAdapter(graphSpinnerAdapter);

        unitSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Context context = getContext();
                CalibrationStore calibrationStore = new CalibrationStore(context);

                // The choice takes effect in the shared config at once and is also passed to
                // saveParam under the EdIzmer key, with no separate save step.
                Calibration.configStore.index = position;
                calibrationStore.saveParam("EdIzmer", Calibration.configStore.index, "", false, 0d);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        testButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        temiButton.setOnClickListener(this);
        etalonButton.setOnClickListener(this);
        osnovaButton.setOnClickListener(this);
        kalibrovkaButton.setOnClickListener(this);
        licenceButton.setOnClickListener(this);
        versionButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        CalibrationStore calibrationStore = new CalibrationStore(getContext());
        // StartW holds a request to begin calibration when this screen opens; each handled case
        // writes it back to 0 first, so the request runs once. Any other text leaves the screen as
        // it is.
        String startWhat = calibrationStore.getTextParam("StartW");

        switch(startWhat) {
            case "calibr":
                // The full flag is read from the same StartW key before the reset overwrites it.
                Boolean full = calibrationStore.getBooleanParam("StartW");
                calibrationStore.saveParam("StartW", 0, "", false, 0d);

                ArrayList<Integer> selectedIdList = new ArrayList<>();

                OsnovLoader reader = new OsnovLoader(getContext());
                // The run is fixed to the base whose mag is 1; if no row has that value, the index
                // added is -1.
                selectedIdList.add(reader.indexOfMagnitude(1));

                // Skips the material and type dialogs entirely.
                startCalibration(full, selectedIdList, reader);
                break;
            case "firstcalibr":
                calibrationStore.saveParam("StartW", 0, "", false, 0d);
                // A first-run start passes true, which rules out the material dialog unless the
                // user is an admin.
                showCalibrationStart(true);
                break;
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_test:
                try {
                    // Any exception, including a failed cast of the activity, is ignored, so the
                    // button then does nothing.
                    FirstActivity activity = (FirstActivity) this.getActivity();
                    activity.restartApp();
                }
                catch (Exception e) { }
                break;
            case R.id.btn_update:
                {
                    ViewUtils.openAppInMarket(this.getContext());
                }
                break;
            // pendingText is set before the fragment swap, so it is already in place when
            // EtalonsFragment is created.
            case R.id.btn_etalon:
                ((FirstActivity) getActivity())
                    .pendingText = "FromMenu";
                ((FirstActivity) getActivity())
                        .replaceFragment(new EtalonsFragment());
                break;
            case R.id.btn_kalibrovka:
                Log.i("TAG", "POINT_1");
                // false marks this as a user-started calibration, not a first run, which lets
                // non-admins see the material dialog when combinedLimits.isAlEnabled() is true.
                showCalibrationStart(false);
                break;
            case R.id.btn_licence:
                ((FirstActivity) getActivity())
                        .replaceFragment(new LicenseFragment());
                break;
            case R.id.btn_versiaPO:
                Context context = this.getContext();
                String versionTitle = context.getResources().getString(R.string.version);

                String appVer = String.valueOf(VersionInfo.versionCode);

                Integer appCode = VersionInfo.versionCode;

                // For version code 42 the line reads the version title, a colon, then "42 ( 1.996
                // )".
                String txt = appVer + " ( 1.996 )";
                String text = versionTitle + ": " + txt;

                LinearLayout dialog_layout = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.dialog_version_info, null);

                TextView headerText = dialog_layout.findViewById(R.id.header_text);
                TextView versionText = dialog_layout.findViewById(R.id.text_version);
                Button closeButton = dialog_layout.findViewById(R.id.btn_ok);

                headerText.setText(context.getResources().getString(R.string.programm) +
                        " '" + context.getResources().getString(R.string.app_name) + "'");
                versionText.setText(text);

                // The listener reads the dialog field when clicked, by which time the new Dialog
                // below has been assigned to it.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog = new Dialog(context);
                dialog.setContentView(dialog_layout);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Cancelable, so the back key also closes it.
                dialog.setCancelable(true);
                dialog.show();
                break;
            // Same destination as onBackPressed.
            case R.id.btn_settings_back:
                ((FirstActivity) getActivity())
                        .replaceFragment(new MainMenuFragment());
        }
    }

    /**
     * Reloads the base list through Calibration before choosing a path. Admins always get the
     * material dialog with the full option, and other users get it without that option only on a
     * non-first start with isAlEnabled true. Everyone else goes straight to a fast run on the mag
     * 1 base.
     */
    public void showCalibrationStart(boolean first){
        Calibration.loadOsnovs(this.getContext());

        if (LicenseManager.isAdmin()) {
            showOsnovaDialog(true);
        }
        else if (!first && LicenseManager.combinedLimits.isAlEnabled()) {
            showOsnovaDialog(false);
        }
        else { // Быстрая
            ArrayList<Integer> selectedIDs = new ArrayList<>();

            OsnovLoader reader = new OsnovLoader(this.getContext());
            int index = reader.indexOfMagnitude(1);
            selectedIDs.add(index);

            showCalibrationType(false, selectedIDs, reader);
        }
    }

    public void showOsnovaDialog(Boolean full){
        // Calibration.osnovStatus equal to 1 makes the second choice selectable; otherwise its
        // label gets a notice and tapping it shows a toast instead.
        boolean al_status = Calibration.osnovStatus == 1;
        ArrayList<Integer> selectedIDs = new ArrayList<>();

        // The loader is built once here and handed on with the choice, so the index added below
        // and the list passed to the run come from the same read.
        OsnovLoader reader = new OsnovLoader(this.getContext());

        LinearLayout dialog_layout = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.dialog_calibr_osnovanie, null);
            LinearLayout feButton = dialog_layout.findViewById(R.id.button_fe),
                    alButton = dialog_layout.findViewById(R.id.button_al);
            Button closeButton = dialog_layout.findViewById(R.id.btn_back);
            TextView aluText = dialog_layout.findViewById(R.id.al_text);

        if (!al_status) {
            aluText.setText(aluText.getText() + "\n" + getContext()
                    .getResources().getString(R.string.sel_calibr_no_avalible_al));
        }

        feButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The list starts empty and each choice dismisses the dialog, so it holds one
                // index: that of mag 1 here, that of mag -1 below, or -1 if that mag is missing.
                selectedIDs.add(reader.indexOfMagnitude(1));

                dialog.dismiss();
                showCalibrationType(full, selectedIDs, reader);
            }
        });

        alButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (al_status) {
                    selectedIDs.add(reader.indexOfMagnitude(-1));

                    dialog.dismiss();
                    showCalibrationType(full, selectedIDs, reader);
                }
                else {
                    ViewUtils.showToast(getContext(), getContext()
                            .getResources().getString(R.string.sel_calibr_make_first));
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(this.getContext());
        dialog.setContentView(dialog_layout);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so only the two choices and the back button close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showCalibrationType(Boolean full,
                             ArrayList<Integer> selectedIDs,
                             OsnovLoader reader)
    {
        // With full true the user picks fast or full in a dialog; otherwise a fast run starts with
        // no dialog.
        if (full) {
            LinearLayout dialog_layout = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.dialog_select_type_calibr, null);

            LinearLayout fastButton = dialog_layout.findViewById(R.id.button_ct_fast),
                fullButton = dialog_layout.findViewById(R.id.button_ct_full);
            Button backButton = dialog_layout.findViewById(R.id.btn_back);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            fastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    startCalibration(false, selectedIDs, reader);
                }
            });

            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    startCalibration(true, selectedIDs, reader);
                }
            });

            dialog = new Dialog(getContext());
            dialog.setContentView(dialog_layout);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(true);
            dialog.show();
        }
        else {
            startCalibration(false, selectedIDs, reader);
        }
    }

    public void startCalibration(Boolean full,
                           ArrayList<Integer> selectedIDs,
                           OsnovLoader reader) {
        // Clears the previous session and replaces the whole data store, so no state from an
        // earlier run reaches CalibrationFragment.
        Calibration.measurementSession = null;
        Object rows = Calibration.DataStore.rows;

        getContext();
        Calibration.dataStore = new Calibration.DataStore();
        // started and enabled both follow full, so a fast run leaves both false.
        Calibration.dataStore.started = full;
        Calibration.dataStore.enabled = full;

        Calibration.dataStore.selectedIds = selectedIDs;
        Calibration.dataStore.reader = reader;

        ((FirstActivity) getActivity())
                .replaceFragment(new CalibrationFragment());
    }

    @Override
    public void onBackPressed(){
        ((FirstActivity) getActivity())
                .replaceFragment(new MainMenuFragment());
    }

}
