/*
 * Menu offering typed entry or camera scan of a code, each gated by a server ping, plus a back
 * button. The pending text taken from FirstActivity at creation (sref) steers the flow. With
 * "license", a scanned code is checked with the server and stored as a license; otherwise the code
 * is handed to Calibration to add etalons. sref also picks where back leads. A scan starts
 * QR_CodeActivity for a result, and onActivityResult filters the returned text to allowed
 * characters before using it. The dialog field is shared by the license-retry and missing-etalon
 * dialogs, so only one of them opens at a time.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import c.b.a.a.ViewUtils;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.QR_CodeActivity;
import com.brasavel.android.R;

import org.json.JSONObject;

public class QrMenuFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public Button backButton, manualButton, scanButton;
    public View rootView;
    /**
     * Kept as a field so the delayed ping task can cancel the "checking connection" toast once the
     * ping returns.
     */
    public Toast pingToast;
    public Context context;
    public AlertDialog.Builder builder;
    /**
     * Pending text received at creation, or null when none was left. It is compared with "license"
     * and "FromEtalons" and passed to the next screen on some paths.
     */
    public String sref;
    /**
     * Shared by both custom dialogs. Its isShowing state stops a second dialog from opening over
     * the first, and the button listeners dismiss it through this field.
     */
    public Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qrmenu, container, false);

        manualButton = rootView.findViewById(R.id.btn_vvestiVruchnuyu);
        scanButton = rootView.findViewById(R.id.btn_skanirovatKameroy);
        backButton = rootView.findViewById(R.id.btn_QRMenu_nazad);

        backButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);

        // Kept for onActivityResult and startQrScanner, which run after the view is built.
        context = (FirstActivity)getContext();
        sref = ((FirstActivity) getActivity()).takePendingText();

        // A non-null pending text hides the progress views.
        if (sref != null) {
            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progressBar_QRMenu).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.LL_Progress4).setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onClick(View v){
        // Both action buttons are disabled together so neither can be tapped again until the ping
        // finishes or an exception occurs; the back button stays enabled.
        if(v.getId() == R.id.btn_vvestiVruchnuyu ||
                v.getId() == R.id.btn_skanirovatKameroy) {
            manualButton.setEnabled(false);
            scanButton.setEnabled(false);
        }
        try {
            switch (v.getId()) {
                case R.id.btn_vvestiVruchnuyu:
                    pingToast = Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.check_server_connect),
                            Toast.LENGTH_SHORT);
                    pingToast.setGravity(Gravity.TOP, 0, 0);
                    pingToast.show();
                    // The ping is posted to run 100 ms later on the main thread, after the toast
                    // has been shown. Both buttons are re-enabled before the result is checked,
                    // whether the ping succeeded or not.
                    manualButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Boolean pingResult = CalibrationClient.pingServer(getContext(), true);
                            pingToast.cancel();
                            manualButton.setEnabled(true);
                            scanButton.setEnabled(true);
                            // Only a successful ping moves on, and sref is handed to
                            // EnterQrFragment through pendingText so the typed-entry screen gets
                            // the same pending text.
                            if (pingResult) {
                                ((FirstActivity) getActivity()).pendingText = sref;
                                ((FirstActivity) getActivity()).replaceFragment(new EnterQrFragment());
                            }
                        }
                    }, 100);
                    break;
                case R.id.btn_QRMenu_nazad:
                    // "license" goes back to LicenseFragment. "FromEtalons" is passed on to
                    // HaveDetectorFragment through pendingText, and any other origin goes there
                    // without one.
                    if("license".equals(sref))
                        ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
                    else if("FromEtalons".equals(sref)){
                        ((FirstActivity) getActivity()).pendingText = sref;
                        ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
                    }
                    else
                        ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
                    break;
                case R.id.btn_skanirovatKameroy:
                    pingToast = Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.check_server_connect),
                            Toast.LENGTH_SHORT);
                    pingToast.setGravity(Gravity.TOP, 0, 0);
                    pingToast.show();
                    scanButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Boolean pingResult = CalibrationClient.pingServer(getContext(), true);
                            pingToast.cancel();
                            manualButton.setEnabled(true);
                            scanButton.setEnabled(true);
                            // Request code 1 marks a scan started from this menu. The retry button
                            // of the license dialog uses 11, and onActivityResult accepts both.
                            if (pingResult) startQrScanner(1);
                        }
                    }, 100);
                    break;
            }
        }
        catch (Exception e){
            // After an exception, both action buttons are re-enabled so the menu does not stay
            // locked.
            manualButton.setEnabled(true);
            scanButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed(){
        if("license".equals(sref))
            ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
        else if("FromEtalons".equals(sref)){
            ((FirstActivity) getActivity()).pendingText = sref;
            ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
        }
        else
            ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
    }

    /**
     * Opens the scanner activity asking only for the scanned text back (ResultOnly). The result
     * arrives in onActivityResult with reqCode.
     */
    public void startQrScanner(int reqCode){
        Intent i = new Intent(context, QR_CodeActivity.class);
        i.putExtra("ResultOnly",true);
        startActivityForResult(i, reqCode);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Only the two scan request codes are handled. The result code is not checked, so a null
        // data Intent alone leads to the report dialog.
        if (reqCode == 11 || reqCode == 1) {
            if(data != null) {
                String str = data.getStringExtra("QrCode");
                String result = "";
                str = str.trim();
                // split("") gives one string per character. The loop below keeps each character
                // that matches the regex class and drops the rest. Example: "A1 b" gives "Ab",
                // because 1 is not in the class and the space trims to an empty string that cannot
                // match.
                String[] values = str.split("");

                // keep only the characters allowed in a code
                for (String value : values) {
                    value = value.trim();
                    if (!value.matches("([\\\\AaBbCcDdEeFfGgHhKkMmNnPpQqRrSsTtWwXxYy34579]+)"))
                        continue;

                    result += value;
                }

                // An empty result, meaning no allowed characters at all, ends in the
                // err_detect_qr_code toast.
                if (result.length() > 0) {

                    if ("license".equals(sref)) {
                        boolean inputOk = false;
                        // A code already present in the license store is not sent to the server;
                        // the user gets err_license_is_have instead.
                        for (int i = 0; i < PermissionHelper.licenseStore.count2(); i++) {
                            if (PermissionHelper.licenseStore.qrcodes.get(i).equals(result)){
                                inputOk = true;
                                break;
                            }
                        }
                        if(!inputOk){

                        context = (FirstActivity)getContext();
                        CalibrationClient client = new CalibrationClient();
                        client.licenseCode = result;
                        // The server reply in responseText is parsed as JSON whatever checkLicense
                        // returned. A reply that is not JSON or lacks the checklicense or error
                        // keys throws, and the catch below shows err_server_answer_wrong.
                        Boolean checkRes = client.checkLicense();

                        try {

                            JSONObject jObject = new JSONObject(client.responseText);

                            if (checkRes) {
                                // The license is added and saved before the confirmation toast.
                                // When no calibration exists yet, a firstcalibr event is logged
                                // and SettingsFragment is shown.
                                PermissionHelper.licenseStore.addLicense(getContext(), result, jObject, true);
                                PermissionHelper.licenseStore.save(context);
                                //// valid
                                ViewUtils.showToastFromResource(context, R.string.license_confirmed);
                                CalibrationStore calibrationStore = new CalibrationStore(context);
                                if (calibrationStore.countCalibration() == 0) {
                                    //// first calibr
                                    ViewUtils.logStartEvent(context, "firstcalibr", false);
                                    ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
                                }
                            } else {
                                //// not valid
                                if (!jObject.getJSONObject("checklicense").getString("error").isEmpty()) {

                                    // This one error text opens a non-cancelable dialog that
                                    // offers to leave for LicenseFragment or to scan again with
                                    // request code 11. Any other non-empty error is shown in a
                                    // toast.
                                    if(jObject.getJSONObject("checklicense").getString("error").equals("license error 0011007830")){

                                        // If a dialog is already showing, none is opened, and the
                                        // flow falls through to reloading the store and showing
                                        // LicenseFragment.
                                        if (dialog == null || !dialog.isShowing()) {

                                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View viewLayout = inflater.inflate(R.layout.dialog_qr_from_etalon, null);
                                            Button butName = (Button) viewLayout.findViewById(R.id.btn_cancel);
                                            Button butDelete = (Button) viewLayout.findViewById(R.id.btn_try_again);

                                            butName.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
                                                    dialog.dismiss();
                                                }
                                            });

                                            butDelete.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    startQrScanner(11);
                                                }
                                            });

                                            dialog = new Dialog(context);
                                            dialog.setContentView(viewLayout);
                                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                            dialog.setCancelable(false);
                                            dialog.show();
                                            // Returning here skips the store reload and the move
                                            // to LicenseFragment; the dialog buttons decide what
                                            // happens next.
                                            return;
                                        }
                                    }
                                    else
                                        ViewUtils.showToast(context, context.getResources().getString(R.string.err_license_1) + "\n" + jObject.getJSONObject("checklicense").getString("error"));
                                } else {
                                    ViewUtils.showToast(context, context.getResources().getString(R.string.err_license_1) + "\n " + context.getResources().getString(R.string.err_no_details) + " (7468599-82).");
                                }
                            }
                        } catch (Exception ex) {
                            ViewUtils.showToast(context, context.getResources().getString(R.string.err_server_answer_wrong) + " (671023234)");
                        }

                        // Runs after every server check that did not return early, whatever its
                        // outcome.
                        PermissionHelper.licenseStore.load(context);
                        }
                        else
                            ViewUtils.showToastFromResource(context, R.string.err_license_is_have);

                        ((FirstActivity) getActivity()).replaceFragment(new LicenseFragment());
                    }
                    else {

                        // The filtered code is handed to Calibration. An empty returned message
                        // means there is nothing to report; any other text is shown in a dialog.
                        String errMsg = Calibration.addEtalonsByQrCode(context, result);

                        if (errMsg.length() != 0) {

                            // With a dialog already open, no second one is created, and the code
                            // falls through to the move to EtalonsFragment below.
                            if (dialog == null || !dialog.isShowing()) {

                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View viewLayout = inflater.inflate(R.layout.dialog_no_all_etalons, null);
                                Button butOk = (Button) viewLayout.findViewById(R.id.btn_ok);
                                TextView titleTxt = (TextView) viewLayout.findViewById(R.id.MsgTxt);
                                titleTxt.setText(errMsg);

                                butOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        if (sref != null)
                                            ((FirstActivity) getActivity()).pendingText = "FromMenu";

                                        // A message containing 212180 keeps the user on this
                                        // screen after OK; any other message leads to
                                        // EtalonsFragment.
                                        if(errMsg.lastIndexOf("212180") == -1)
                                            ((FirstActivity) getActivity()).replaceFragment(new EtalonsFragment());
                                    }
                                });

                                dialog = new Dialog(context);
                                dialog.setContentView(viewLayout);
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                // Unlike the license dialog, this one can be cancelled with back
                                // or an outside tap, which dismisses it without running the OK
                                // handler.
                                dialog.setCancelable(true);
                                dialog.show();
                                return;
                            }
                        }
                        // As on the typed-code path, "FromMenu" is handed on when this screen was opened with a pending text.
                        if (sref != null)
                            ((FirstActivity) getActivity()).pendingText = "FromMenu";
                        ((FirstActivity) getActivity()).replaceFragment(new EtalonsFragment());
                    }
                }
                else {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.err_detect_qr_code) + "\n" + context.getResources().getString(R.string.try_scan_again));
                }

            }
            else{
                // No data came back from the scanner, so the user is asked whether to send the
                // failed recognition to the developers.
                showReportDialog(context);
            }
        }
    }

    /**
     * Each answer, and cancelling, only shows its own toast. Strings are read through
     * getContext(), while the toasts use the context passed in.
     */
    private void showReportDialog(Context context){

        builder = new AlertDialog.Builder(context);
        builder.setTitle(getContext().getResources().getString(R.string.err_detect_qr_code));
        builder.setMessage(getContext().getResources().getString(R.string.ask_send_developers));
        //кнопки
        builder.setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                Toast res = Toast.makeText(context, getContext().getResources().getString(R.string.you_make_try_choice),
                        Toast.LENGTH_LONG);
                res.show();
            }

        });
        builder.setNegativeButton(getContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                Toast res = Toast.makeText(context, getContext().getResources().getString(R.string.probably_you_are_right),
                        Toast.LENGTH_LONG);
                res.show();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface arg0) {
                Toast res = Toast.makeText(context, getContext().getResources().getString(R.string.you_have_not_made_a_choice),
                        Toast.LENGTH_LONG);
                res.show();
            }
        });
        builder.show();
    }
}
