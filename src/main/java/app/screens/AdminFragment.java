/*
 * Builds an admin tab whose one button opens a settings dialog that writes straight into static
 * fields of SpectrumMonitor. The dialog is inflated and wired on the first tap, kept in the dialog
 * field, and shown again unchanged on later taps, so its views and listeners live as long as the
 * fragment. The step value belongs to the fragment, while the volume-check flag, startOffset,
 * frameSize and state are shared through SpectrumMonitor. The dialog reads their current values
 * only when it is first built. onDestroy dismisses the dialog if one was created.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brasavel.android.R;

import app.calibration.SpectrumMonitor;

public class AdminFragment extends Fragment  {

    public View rootView;
    public Dialog dialog;
    /**
     * Time of the last accepted apply tap, in epoch milliseconds. It starts at construction time,
     * so an apply tap within the first second after the fragment is created is ignored as well.
     */
    public Long lastClick = System.currentTimeMillis();
    /**
     * Amount shown in the freq_step field. The up and down buttons change it by 1.0, and Done on
     * the field replaces it with the typed number.
     */
    public double step = 1.;

    public TextView operationsText, dateText, dateText2, dateText3, opsCountText;
    public Button adminButton;


    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(
                R.layout.fragment_tab_admin,
                container,
                false
        );

        operationsText = rootView.findViewById(R.id.iOpsTxt);
        dateText = rootView.findViewById(R.id.dtTxt);
        dateText2 = rootView.findViewById(R.id.dtTxt2);
        dateText3 = rootView.findViewById(R.id.dtTxt3);
        Switch speakerSwitch = rootView.findViewById(R.id.Switch_speaker);

        adminButton = rootView.findViewById(R.id.btn_admin);
        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built only once. Reopening shows the same instance, so the step,
                // drop count and switch keep whatever the user left in them rather than being
                // reloaded from SpectrumMonitor.
                if (dialog == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null parent because it becomes the content of a Dialog, not
                    // part of this fragment's view tree.
                    View dialogView = layoutInflater.inflate(R.layout.dialog_freq_amp_vol, null);
                    opsCountText = (TextView) dialogView.findViewById(R.id.nops);
                    Button freq_step_up = (Button) dialogView.findViewById(R.id.freq_step_up);
                    Button freq_step_down = (Button) dialogView.findViewById(R.id.freq_step_down);
                    Button freq_up = (Button) dialogView.findViewById(R.id.freq_up);
                    Button freq_down = (Button) dialogView.findViewById(R.id.freq_down);
                    Button apply_freq_amp = (Button) dialogView.findViewById(R.id.apply_freq_amp);
                    EditText freq_step = dialogView.findViewById(R.id.freq_step);
                    EditText freq = dialogView.findViewById(R.id.freq);
                    EditText amp = dialogView.findViewById(R.id.amp_value);
                    Switch Switch_amp_control = (Switch) dialogView.findViewById(R.id.Switch_VolumeControl);
                    Button medianaButton = dialogView.findViewById(R.id.btn_set_mediana);
                    EditText MedianaDropCount = dialogView.findViewById(R.id.MedianaDropCount);

                    // The fields are filled from the current values before any listener is
                    // attached, so the setChecked call here does not reach the switch handler
                    // below.
                    freq_step.setText(String.valueOf(step));
                    MedianaDropCount.setText(String.valueOf(SpectrumMonitor.startOffset));
                    Switch_amp_control.setChecked(SpectrumMonitor.volumeCheckEnabled);

                    Switch_amp_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Each change of the switch toggles the shared flag. The two agree
                            // because setChecked above ran before this listener was attached.
                            SpectrumMonitor.volumeCheckEnabled = !SpectrumMonitor.volumeCheckEnabled;
                        }
                    });

                    freq_step_up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rewriting the field after each change keeps the text equal to step.
                            // A later Done parses the text and would otherwise bring back an older
                            // value.
                            step += 1.;
                            freq_step.setText(String.valueOf(step));
                        }
                    });

                    freq_step_down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No lower bound is kept: from 1.0, two taps give -1.0, and a zero or
                            // negative step is stored as is.
                            step -= 1.;
                            freq_step.setText(String.valueOf(step));
                        }
                    });

                    freq_step.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // The typed step is taken only on Done (IME_ACTION_DONE). Text
                                // that is not a number leaves the step as it was.
                                try {
                                    step  = Double.parseDouble(freq_step.getText().toString());
                                } catch (NumberFormatException e) {
                                }
                            }
                            // Returning false leaves the action unconsumed, so the default Done
                            // handling still runs.
                            return false;
                        }
                    });

                    freq_up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    freq_down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });


                    freq.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            return false;
                        }
                    });

                    amp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            return false;
                        }
                    });

                    medianaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // frameSize is derived from the drop count as 2n+3, so a count of
                                // 5 gives 13. The field must hold an integer; anything else
                                // leaves both as they were.
                                try {
                                    SpectrumMonitor.startOffset = Integer.valueOf(MedianaDropCount.getText().toString());
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // This second parse of the same text cannot fail once the parse
                                // above succeeded. Negative counts pass too, so -2 gives a
                                // frameSize of -1.
                                SpectrumMonitor.frameSize = (Integer.valueOf(MedianaDropCount.getText().toString())* 2) + 3;
                                // the frame buffers are sized from frameSize
                                SpectrumMonitor.initBuffers();
                        }
                    });

                    apply_freq_amp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ignore repeated taps within one second
                            if (System.currentTimeMillis() - 1000 > lastClick) {
                                lastClick = System.currentTimeMillis();
                                // Only state is reset here. The frequency, amplitude and step
                                // fields are not read by this button.
                                SpectrumMonitor.state = 0;
                            }
                        }});
                    dialog = new Dialog(getContext());
                    dialog.setContentView(dialogView);
                    // A transparent window background leaves only the inflated layout's own
                    // background visible.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(true);
                    dialog.show();
                } else {
                    dialog.show();
                }

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a shown dialog from outliving the fragment that created it.
        if (dialog != null) dialog.dismiss();
    }

}
