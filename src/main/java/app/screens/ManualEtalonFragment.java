/*
 * Lets the user type an etalon nominal, divides it by the current config value, stores the result
 * as an etalon, and lists every stored etalon with status and delete actions. onCreateView loads
 * the etalons from Calibration before building the list, so the rows reflect what is saved. Adding
 * and deleting both write through Calibration and then call refreshEtalonList, which rebuilds the
 * adapter from Calibration.etalons. The pending text taken from FirstActivity at creation picks
 * whether "done" and back go to SettingsFragment or to HaveDetectorFragment.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calibration.Calibration;
import app.calibration2.NameHolder;
import c.b.a.a.ViewUtils;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

/**
 * Screen for entering etalon nominals by hand and managing the stored list. Where "done" and back
 * lead depends on origin.
 */
public class ManualEtalonFragment extends Fragment implements FirstActivity.BackPressedListener {

    public Button addButton, goButton;
    public View rootView;
    public EditText nominalInput;
    public ListView etalonList;
    /**
     * Static, so it holds whichever adapter any instance built last; refreshEtalonList replaces it
     * on every call.
     */
    public static EtalonListAdapter adapter;
    public String origin;
    /**
     * Display copies of the stored etalons, one NameHolder per index of Calibration.etalons,
     * rebuilt on every refresh.
     */
    public ArrayList<NameHolder> etalons;
    /**
     * Shared by the options dialog and the delete dialog; each opening creates a new builder.
     */
    public AlertDialog.Builder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ruchnoy_vvod_etalonov, container, false);

        nominalInput = rootView.findViewById(R.id.editText_ruchnoyVvod_enterQR);
        etalonList = rootView.findViewById(R.id.listview_etaloni_rucnoy_vvod);
        goButton = rootView.findViewById(R.id.btn_ruchnoyVvodEtalonov_gotovo);
        addButton = rootView.findViewById(R.id.btn_enterEtalonNominal_ok);
        // takePendingText hands over what the previous screen left in FirstActivity. A non-null
        // value hides the progress views, and "FromEtalons" sends done and back to
        // SettingsFragment.
        origin = ((FirstActivity) getActivity()).takePendingText();

        if (origin != null) {
            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progressBar_QRMenu).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.LL_Progress3).setVisibility(View.INVISIBLE);
        }

        // Must run before refreshEtalonList, which reads Calibration.etalons.count and
        // formatValue.
        Calibration.loadEtalons(getContext());
        refreshEtalonList();

        nominalInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    addEtalonFromInput();
                }
                // Returning false leaves the action unconsumed, so the keyboard still does its
                // default handling for "done".
                return false;
            }
        });


        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as onBackPressed: "FromEtalons" goes to settings, and any other
                // origin, null included, goes to HaveDetectorFragment.
                if("FromEtalons".equals(origin))
                    ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
                else
                    ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEtalonFromInput();
            }
        });

        return rootView;
    }

    /**
     * Blank or whitespace-only input is ignored without a message. Otherwise the number is divided
     * by configStore.currentValue() and the quotient is stored. Example: with currentValue 2.0,
     * typing 10 gives k = 5.0, which is added only if it lies within minMicron..maxMicron.
     */
    public void addEtalonFromInput() {
        if((nominalInput != null) && (nominalInput.getText().toString().trim().length() != 0)) {
            Context context = getContext();
            try {
                // Double.parseDouble trims surrounding whitespace itself. Text such as "abc" or
                // "1,5" throws NumberFormatException and ends in the err_system toast below.
                Double value = Double.parseDouble(nominalInput.getText().toString());
                if(value == null) value = 0.0;
                // A nonzero value outside [minMicron, maxMicron] is rejected. Zero skips this check
                // but is still not added, because of the > 0 test below.
                if(value != 0.0){
                    // The range test applies to the converted value, not the raw input, so the
                    // accepted raw range scales with currentValue.
                    if(value / Calibration.configStore.currentValue() < Calibration.minMicron || value / Calibration.configStore.currentValue() > Calibration.maxMicron) {
                        ViewUtils.showToastFromResource(context, R.string.out_of_range);
                        return;
                    }
                }
                // Zero, and a negative value that passed the range test, fall through here with no
                // message.
                if (value > 0) {
                    double m = Calibration.configStore.currentValue();
                    double k = value / m;
                    // Saved right after adding, so the stored and shown lists agree. The input is
                    // cleared only after the save and refresh complete without throwing.
                    Calibration.etalons.add(-1L,0,"", k , true);
                    Calibration.saveEtalons(context);
                    refreshEtalonList();
                    nominalInput.setText("");
                    ViewUtils.showToastFromResource(context, R.string.etalon_dobavlen);
                }
            } catch (Exception e) {
                // Toast
                ViewUtils.showToast(context,context.getResources().getString(R.string.err_system) + " (7483)");
            }
        }
    }

    /**
     * Rebuilds the display list and a new adapter from Calibration.etalons, so rows follow stored
     * order. Called after load, add and delete.
     */
    public void refreshEtalonList() {
        etalons = new ArrayList<NameHolder>();

        // Copy the stored etalons into the list shown by the adapter
        for(int i=0; i<Calibration.etalons.count; i++){
            etalons.add(new NameHolder(Calibration.etalons.formatValue(i)));
        }

        // A new adapter replaces the previous one on every refresh and is also kept in the static
        // field.
        adapter = new EtalonListAdapter(etalons, getActivity());
        etalonList.setAdapter(adapter);
    }

    /**
     * Shows the status and nominal of etalon ind and offers to toggle it. An index at or past the
     * stored count is ignored, so a tap on a row whose index no longer exists does nothing.
     */
    public void showEtalonOptions(int ind){
        if(Calibration.etalons.count > ind) {

            Context context = getActivity();
            builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.etalons_info));
            String activation = context.getResources().getString(R.string.etalons_status_not_active);
            String action = context.getResources().getString(R.string.etalons_status_to_active);
            String toast = context.getResources().getString(R.string.etalons_status_is_active);

            // The three texts default to the inactive wording and are swapped when the flag at ind
            // is set, so the button always offers the opposite state.
            if (Calibration.etalons.flags.get(ind)){
                activation = context.getResources().getString(R.string.etalons_status_active);
                action = context.getResources().getString(R.string.etalons_status_to_not_active);
                toast = context.getResources().getString(R.string.etalons_status_is_not_active);
            }

            // A copy is needed because toast is reassigned above, and an anonymous class can
            // capture only effectively final locals.
            String finalToast = toast;

            builder.setPositiveButton(action, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int arg1) {
                    ViewUtils.showToast(context, finalToast);
                    // The toast text was chosen before this toggle, so it names the new state.
                    // Example: an active etalon gets the "is not active" toast and becomes
                    // inactive. The change is saved at once.
                    Calibration.etalons.toggleFlag(ind);
                    Calibration.saveEtalons(context);
                }

            });
            builder.setNegativeButton(context.getResources().getString(R.string.back), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            builder.setMessage(context.getResources().getString(R.string.status) + ": " + activation
                    + "\n" + context.getResources().getString(R.string.nominal) + ": " + Calibration.etalons.formatValue(ind)
                    + "\n" + context.getResources().getString(R.string.etalons_msg));

            builder.setCancelable(true);

            builder.show();
        }
    }

    /**
     * Adapter for the etalon rows. Each row shows the formatted nominal and a delete button, and a
     * tap on the row or its text opens showEtalonOptions.
     */
    public class EtalonListAdapter extends ArrayAdapter<NameHolder> implements View.OnClickListener{

        public EtalonListAdapter(ArrayList<NameHolder> data, Context context) {
            super(context, R.layout.listview_item_etalon, data);
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Object object = getItem(position);
            NameHolder nameHolder = (NameHolder) object;

            int viewID = v.getId();
        }

        // View lookup cache
        public class EtalonViewHolder {
            public TextView nameText;
            public Button deleteButton;
        }

        /**
         * Uses the view-holder pattern: a new row is inflated with its child views cached in the
         * tag, and a recycled row reuses them. Listeners are set on every call because a recycled
         * row may now show a different position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NameHolder nameHolder = getItem(position);
            EtalonViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new EtalonViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_item_etalon, parent, false);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_item_etalon);
                viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btn_etalon_cancel);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EtalonViewHolder) convertView.getTag();

            }


            final int ind = position;

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEtalonOptions(position);
                }
            });

            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEtalonOptions(position);
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is checked again at click time because the stored list can shrink
                    // between drawing the row and pressing delete.
                    if(Calibration.etalons.count > ind) {

                        Context context = getActivity();
                        builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.etalons_deleting));

                        // The listener captures ind. On confirm it deletes that index and
                        // refreshes this fragment's list.
                        builder.setPositiveButton(getContext().getResources().getString(R.string.del), new DeleteEtalonListener(ManualEtalonFragment.this, context, ind));
                        builder.setNegativeButton("Назад", new EmptyClickListener(ManualEtalonFragment.this));
                        builder.setMessage("Удалить эталон " + Calibration.etalons.formatValue(ind) + "?");

                        builder.setCancelable(true);

                        builder.show();
                    }

                }
            });
            viewHolder.nameText.setText(nameHolder.title);
            return convertView;
        }
    }

    /**
     * Back follows the same routing as the done button.
     */
    @Override
    public void onBackPressed(){
        if("FromEtalons".equals(origin))
            ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
        else
            ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
    }
}
