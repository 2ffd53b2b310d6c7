/*
 * Takes a typed code and, depending on a route tag read from FirstActivity when the view is
 * created, either checks and stores it as a license or hands it to Calibration.addEtalonsByQrCode.
 * OK and the keyboard's Done both lead to submitCode. submitCode checks the input, calls
 * CalibrationClient or Calibration, shows a toast or a blocking dialog, and then replaces this
 * screen through FirstActivity. The same tag, previousScreen, picks the screen that Cancel and
 * Back return to. The busy flag and the dialog field are shared between the click handler,
 * submitCode and the dialog buttons.
 */
package app.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import org.json.JSONObject;

import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import c.b.a.a.ViewUtils;

public class EnterQrFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    public Dialog dialog;
    public EditText qrInput;
    public Button cancelButton;
    public Button okButton;
    /**
     * Route tag. "license" selects the license path in submitCode, and "FromEtalons" and "license"
     * pick the back target. It can become null through takePendingText.
     */
    public String previousScreen = "";
    /**
     * While true, onClick ignores every button, Cancel included.
     */
    public boolean busy = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_enter_qr, container, false);
        qrInput = rootView.findViewById(R.id.editText_enterQR);
        cancelButton = rootView.findViewById(R.id.btn_enterQR_otmena);
        okButton = rootView.findViewById(R.id.btn_enterQR_ok);
        // Read once per view creation. A non-null value hides the title, the progress bar and its
        // container below.
        previousScreen = ((FirstActivity)getActivity()).takePendingText();
        if (previousScreen != null) {
            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);// скрываем заголовок для запроса qr-кода
            rootView.findViewById(R.id.progressBar_QRMenu).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.LL_Progress5).setVisibility(View.INVISIBLE);
        }
        qrInput.setOnClickListener(this);
        // Done on the keyboard submits directly, without the busy flag that the OK button raises.
        // Returning false keeps the default Done handling.
        qrInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                }
                return false;
            }
        });
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        return rootView;
    }


    public final void submitCode() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        String licenseCode;
        Context context = getContext();
        // Leading and trailing spaces are dropped, so input of only spaces counts as empty and
        // reaches the err_detect_qr_code toast.
        licenseCode = String.valueOf(qrInput.getText()).trim();
        if (licenseCode.length() > 0) {
            if ("license".equals(previousScreen)) {

                boolean lf = false;
                // Linear scan of the stored license codes up to count2(). An exact, case-sensitive
                // match marks the code as already present, and then no server call is made.
                for (int i = 0; i < PermissionHelper.licenseStore.count2(); i++)
                if (PermissionHelper.licenseStore.qrcodes.get(i).equals(licenseCode))  {
                   lf =  Boolean.TRUE;
                    break;}

                if (!lf) {
                    CalibrationClient req = new CalibrationClient();
                    req.licenseCode = licenseCode;
                    // checkLicense decides success or failure. The response text is parsed in both
                    // cases because a failure's error message is read from its checklicense
                    // object.
                    Boolean licenseValid = req.checkLicense();
                    try {
                        JSONObject response;
                        // A body that is not JSON throws here, and a missing checklicense or error
                        // key throws at the reads below. Both end in the err_server_answer_wrong
                        // toast.
                        response = new JSONObject(req.responseText);

                        if (licenseValid) {
                            // The license is added and saved before the toast, so it stays stored
                            // even if a later step in this block throws.
                            PermissionHelper.licenseStore.addLicense(getContext(), licenseCode, response, true);
                            PermissionHelper.licenseStore.save(getContext());

                            ViewUtils.showToastFromResource(context, R.string.license_confirmed);

                            CalibrationStore calstore = new CalibrationStore(context);
                            // With no calibrations saved yet, the user is sent on to
                            // SettingsFragment.
                            if (calstore.countCalibration() == 0) {
                                ViewUtils.logStartEvent(context, "firstcalibr", false);
                                ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
                            }
                        }
                        else
                        {
                            // A failed check has three outcomes. A non-empty error other than one
                            // specific string gives a toast with the error text, and that string
                            // opens a dialog. An empty error gives a toast with err_no_details.
                            if (!response.getJSONObject("checklicense").getString("error").isEmpty()) {
                                if (!response.getJSONObject("checklicense").getString("error").equals("license error 0011007830"))
                                    ViewUtils.showToast(context, context.getResources().getString(R.string.err_license_1) + "\n"
                                            + response.getJSONObject("checklicense").getString("error"));
                                else {
                                    // The dialog is built only when none is showing. If one
                                    // already is, the code falls through to reload the store and
                                    // open LicenseFragment.
                                    if ((dialog == null) || (!dialog.isShowing())) {
                                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View diaDialog = layoutInflater.inflate(R.layout.dialog_qr_from_etalon, null);
                                        Button ok = (Button) diaDialog.findViewById(R.id.btn_cancel);
                                        Button again = (Button) diaDialog.findViewById(R.id.btn_try_again);

                                        // This button leaves for LicenseFragment. The try-again
                                        // button instead clears the input and stays on this
                                        // screen.
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ((FirstActivity)getActivity()).replaceFragment(new LicenseFragment());
                                                dialog.dismiss();
                                            }
                                        });

                                        again.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                qrInput.setText("");
                                            }
                                        });

                                        dialog = new Dialog(context);
                                        dialog.setContentView(diaDialog);
                                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                        // Not cancelable, so the dialog closes only through its
                                        // two buttons.
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        // Returning skips the store reload and the move to
                                        // LicenseFragment, so the user stays on this screen until
                                        // a dialog button is pressed.
                                        return;
                                    }

                                }
                            }
                            else
                                ViewUtils.showToast(context, context.getResources().getString(R.string.err_license_1) + "\n "
                                        + context.getResources().getString(R.string.err_no_details) + " (746859982).");
                        }
                    } catch (Exception ex) {
                        ViewUtils.showToast(context, context.getResources().getString(R.string.err_server_answer_wrong)
                                + " (671023-234)");
                    }

                    // Reached after every server check except the dialog case, including after a
                    // parse failure. It reloads the license store.
                    PermissionHelper.licenseStore.load(getContext());
                }
                else {
                    // A duplicate code only gets this toast. The screen still moves to
                    // LicenseFragment.
                    ViewUtils.showToastFromResource(context, R.string.err_license_is_have);
                }
                ((FirstActivity)getActivity()).replaceFragment(new LicenseFragment());
            } else {
                // A non-empty result is a message to show in a dialog. An empty one leads straight
                // to EtalonsFragment.
                String str = Calibration.addEtalonsByQrCode(context, licenseCode);
                if (str.length() != 0) {
                    if ((dialog == null) || (!dialog.isShowing())) {
                        // busy is raised while this dialog is open and cleared again by its OK
                        // button.
                        busy = true;
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View diaDialog = layoutInflater.inflate(R.layout.dialog_no_all_etalons, null);
                        Button btn = diaDialog.findViewById(R.id.btn_ok);
                        TextView text = (TextView) diaDialog.findViewById(R.id.MsgTxt);
                        text.setText(str);

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                busy = false;
                                dialog.dismiss();
                                // pendingText "FromMenu" is left for the next screen only when
                                // this screen had a route tag. A result containing "212180" keeps
                                // the user on this screen after OK.
                                if (previousScreen != null)
                                    ((FirstActivity)getActivity()).pendingText = "FromMenu";
                                if (str.lastIndexOf("212180") == -1)
                                    ((FirstActivity)getActivity()).replaceFragment(new EtalonsFragment());
                            }
                        });

                        dialog = new Dialog(context);
                        dialog.setContentView(diaDialog);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setCancelable(false);
                        dialog.show();
                        return;
                    }
                }
                // Same hand-off as the dialog's OK button. It runs for an empty result or when a
                // dialog was already showing.
                if (previousScreen != null)
                ((FirstActivity)getActivity()).pendingText = "FromMenu";
                ((FirstActivity)getActivity()).replaceFragment(new EtalonsFragment());
            }

        }
        else {
            ViewUtils.showToast(context, context.getResources().getString(R.string.err_detect_qr_code) + ".\n" +
                    context.getResources().getString(R.string.try_scan_again));
        }

    }

    @Override
    public void onBackPressed() {
        // A switch on a null String throws NullPointerException, so null is first mapped to a
        // value that falls to the default branch, QrMenuFragment.
        if (previousScreen == null)
            previousScreen = " ";
        switch (previousScreen) {
            case "FromEtalons":
                ((FirstActivity) getActivity()).pendingText = "FromMenu";
                ((FirstActivity)getActivity()).replaceFragment(new EtalonsFragment());
                break;
            case "license":
                ((FirstActivity)getActivity()).replaceFragment(new LicenseFragment());
                break;
            default:
                ((FirstActivity)getActivity()).replaceFragment(new QrMenuFragment());
                break;
        }
    }

    @Override
    public void onClick(View v) {
    if (!busy)
        switch (v.getId()) {
            case R.id.btn_enterQR_otmena:
                if (previousScreen == null)
                    previousScreen = " ";
                // Same routing as onBackPressed. The two switches have to be changed together.
                switch (previousScreen) {
                    case "FromEtalons":
                        ((FirstActivity)getActivity()).pendingText = "FromMenu";
                        ((FirstActivity)getActivity()).replaceFragment(new EtalonsFragment());
                        break;
                    case "license":
                        ((FirstActivity)getActivity()).replaceFragment(new LicenseFragment());
                        break;
                    default:
                        ((FirstActivity)getActivity()).replaceFragment(new QrMenuFragment());
                        break;
                }
                break;
            case R.id.btn_enterQR_ok:
                busy = true;
                submitCode();
                busy = false;
                break;
        }

    }
}
