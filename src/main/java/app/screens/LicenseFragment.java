/*
 * Lists the licenses kept in PermissionHelper.licenseStore and lets the user view, activate or, as
 * admin, delete them. onCreateView loads the store and calls loadLicenses, which rebuilds the
 * StatusLabel list from the store's names and active flags and installs a new LicenseAdapter; each
 * change below ends by calling loadLicenses again. Tapping a label opens a dialog with the license
 * type and status, and inactive licenses are offered activation through a blocking
 * CalibrationClient request. The add button sets FirstActivity.pendingText to "license" and opens
 * QrMenuFragment, while back returns to SettingsFragment.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration2.LicenseManager;
import app.calibration2.StatusLabel;
import c.b.a.a.ViewUtils;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class LicenseFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    /**
     * Static, so the latest adapter outlives any one fragment instance; loadLicenses replaces it
     * on every reload.
     */
    public static LicenseAdapter currentAdapter;
    public ArrayList<StatusLabel> licenses;
    public ListView listView;
    public Button addButton, buyButton, backButton;
    /**
     * Built anew on each label tap and kept as a field so the nested click handlers share one
     * builder.
     */
    public AlertDialog.Builder dialogBuilder;


    public LicenseFragment() {
    }

    @Override
    public void onClick(View v) {
        // Handles the add and back buttons. The buy button is registered too but has no case here,
        // so its clicks fall through.
        switch (v.getId()) {
            // "license" is stored in FirstActivity.pendingText before QrMenuFragment replaces this
            // fragment.
            case R.id.btn_licenzii_dobavit:
                ((FirstActivity)getActivity()).pendingText = "license";
                ((FirstActivity)getActivity()).replaceFragment(new QrMenuFragment());
                break;
            case R.id.btn_nazad:
                ((FirstActivity)getActivity()).replaceFragment(new SettingsFragment());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
    }

    /**
     * Adapter over StatusLabel rows; the actual click handling is done by listeners attached in
     * getView, each of which captures the row position.
     */
    public class LicenseAdapter extends ArrayAdapter<StatusLabel> implements View.OnClickListener{

        public LicenseAdapter(ArrayList<StatusLabel> data, Context context) {
            super(context, R.layout.listview_item_moi_izmereniya, data);
        }

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            Object object = getItem(position);
            StatusLabel dataModel = (StatusLabel) object;
            switch (view.getId())
            {
                default:
            }
        }

        public class LicenseViewHolder {
            public TextView label;
            public Button button;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final StatusLabel dataModel = getItem(position);
            LicenseViewHolder viewHolder;
            // Inflation and the admin check happen only for new rows, so the cancel button's
            // visibility and its delete listener are fixed when a row view is first created, not
            // on each bind.
            if (convertView == null) {
                viewHolder = new LicenseViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_item_licenzii, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.textView_licenzii);
                viewHolder.button = (Button) convertView.findViewById(R.id.btn_license_cancel);
                // For non-admins the cancel button is hidden and given zero width, so it takes
                // almost no room in the row.
                if (!PermissionHelper.licenseStore.isAdmin()) {
                    viewHolder.button.setVisibility(View.INVISIBLE);
                    viewHolder.button.setWidth(0);
                } else {
                    // The delete handler reads the position from the button's tag at click time,
                    // because the holder may be reused for other positions.
                    viewHolder.button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Context context = getContext();
                            Integer pos = (Integer) v.getTag();
                            // A new CalibrationStore is assigned to LicenseManager.db before the
                            // two deletes use the static CalibrationStore.db.
                            LicenseManager.db = new CalibrationStore(context);
                            // Rows sharing this qrcode are deleted from both license and l_data
                            // before the in-memory lists change, because the code is read from
                            // qrcodes at pos.
                            CalibrationStore.db.delete("license", "qrcode = ?", new String[]{PermissionHelper.licenseStore.qrcodes.get(pos)});
                            CalibrationStore.db.delete("l_data", "qrcode = ?", new String[]{PermissionHelper.licenseStore.qrcodes.get(pos)});
                            // remove(pos.intValue()) removes by index; passing the Integer itself
                            // would call remove(Object) instead. The four parallel lists are cut
                            // at the same index to stay aligned: deleting position 1 of 3 entries
                            // leaves the old 0 and 2 as 0 and 1.
                            PermissionHelper.licenseStore.qrcodes.remove(pos.intValue());
                            PermissionHelper.licenseStore.names.remove(pos.intValue());
                            PermissionHelper.licenseStore.activeFlags.remove(pos.intValue());
                            PermissionHelper.licenseStore.limits.remove(pos.intValue());
                            // Limits are recomputed after the removal so they reflect the shorter
                            // lists, then the list is rebuilt.
                            PermissionHelper.licenseStore.recomputeLimits();
                            PermissionHelper.licenseStore.isAdmin();
                            loadLicenses();
                        }
                    });
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LicenseViewHolder) convertView.getTag();
            }
            // The tag is refreshed on every bind so the delete handler sees this row's current
            // position.
            viewHolder.button.setTag(position);
            viewHolder.label.setText(dataModel.text);
            viewHolder.label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatusLabel dataModel = licenses.get(position);
                    // A tap is ignored when the store is empty or holds fewer than position+1
                    // entries, as with position 3 when count2 is 3.
                    if (PermissionHelper.licenseStore.count2()<=0 || PermissionHelper.licenseStore.count2()<position+1) {
                        return;
                    }
                    final Context context = (Context) getActivity();
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle(getContext().getResources().getString(R.string.license_type)+": "+PermissionHelper.licenseStore.names.get(position));
                    String licenseStatus="";
                    // Only the inactive branch adds the positive Activate button, so activated
                    // licenses show just status and Information.
                    if (PermissionHelper.licenseStore.isActive(position)) licenseStatus=getContext().getResources().getString(R.string.activated);
                    else if (PermissionHelper.licenseStore.isActive(position)==false) {
                        licenseStatus=getContext().getResources().getString(R.string.not_activated);
                        {
                            dialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(context, getContext().getResources().getString(R.string.you_make_try_choice), Toast.LENGTH_LONG).show();
                                    CalibrationClient client = new CalibrationClient();
                                    // The client's static licenseCode and requestType set up the
                                    // request before execute, and both are cleared once the result
                                    // arrives.
                                    CalibrationClient.licenseCode = PermissionHelper.licenseStore.qrcodes.get(position);
                                    Integer pos = position;
                                    JSONObject responseObj;
                                    Boolean requestActivate = false;
                                    String result="";
                                    try {
                                        // The position is checked against count2 again because the
                                        // store can change between the tap and the button press.
                                        if (PermissionHelper.licenseStore.count2()<position+1) {
                                            Toast.makeText(context, "2131755129 546", Toast.LENGTH_LONG).show();
                                        } else {
                                            CalibrationClient.responseText = "";
                                            CalibrationClient.requestType = "activatelicense";
                                            client.currentTask=client.new RequestTask();
                                            client.currentTask.execute();
                                            try {
                                                // get blocks the dialog's click handler until
                                                // RequestTask finishes; an InterruptedException or
                                                // ExecutionException leaves requestActivate false.
                                                result = client.currentTask.get();
                                                CalibrationClient.requestType = "";
                                                CalibrationClient.licenseCode = "";
                                                // Only the exact string "activatelicense ok" counts
                                                // as success; any other result is treated as a
                                                // failure.
                                                if (!"activatelicense ok".equals(result)) {
                                                    requestActivate = false;
                                                } else requestActivate = true;
                                            } catch (InterruptedException e) {
                                            } catch (ExecutionException e) {
                                            }
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(context, "2131755115 9418159", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        // The reply is parsed from the static responseText before
                                        // either branch, so even a successful result needs valid
                                        // JSON there. A reply without an activatelicense object
                                        // holding error lands in the catch and shows the
                                        // wrong-answer toast.
                                        responseObj=new JSONObject(CalibrationClient.responseText);
                                        // On failure the server's error text is shown when it is
                                        // not empty, otherwise a generic no-details message.
                                        if (requestActivate==false) {
                                            if (responseObj
                                                    .getJSONObject("activatelicense")
                                                    .getString("error").isEmpty()==false)
                                                ViewUtils.showToast(context, context.getResources().getString(R.string.err_license_was_not_activated)+"\n"
                                                        +responseObj
                                                        .getJSONObject("activatelicense")
                                                        .getString("error"));
                                            else
                                                ViewUtils.showToast(context,
                                                        context.getResources().getString(R.string.err_license_was_not_activated)+"\n " +
                                                                context.getResources().getString(R.string.err_no_details)+" (093856).");
                                        } else {
                                            ViewUtils.showToastFromResource(context,R.string.License_activated);
                                            // On success the flag at the captured position is set,
                                            // the limits are recomputed, the store is saved and
                                            // the list is rebuilt so the row shows as activated.
                                            PermissionHelper.licenseStore.activeFlags.set(pos,true);
                                            PermissionHelper.licenseStore.recomputeLimits();
                                            PermissionHelper.licenseStore.save(context);
                                            loadLicenses();
                                        }
                                    } catch (Exception e) {
                                        ViewUtils.showToast(context, context.getResources().getString(R.string.err_server_answer_wrong)+" (000376425)");
                                    }
                                    return;
                                }
                            });
                        }
                    }
                    dialogBuilder.setMessage(context.getResources().getString(R.string.status)+": "+licenseStatus);
                    // The Information button only shows a fixed toast and closes the dialog.
                    dialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.information), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(context, "Ты-дынь!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    });
                    // A cancelable dialog can be closed with back or an outside tap without
                    // choosing a button.
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.show();
                }
            });
            return convertView;
        }
    }

    /**
     * Rebuilds the whole list from the store, one StatusLabel per entry from 0 to count2()-1, with
     * its name and active state.
     */
    public void loadLicenses() {
        licenses = new ArrayList<>();
        for(int position=0;position<PermissionHelper.licenseStore.count2();position++) {
            StatusLabel dataModel1 = new StatusLabel(getContext(), PermissionHelper.licenseStore.names.get(position),
                    PermissionHelper.licenseStore.isActive(position));
            licenses.add(dataModel1);
        }
        // A new adapter is made on every reload rather than updating the old one, which is why the
        // static currentAdapter is replaced here.
        currentAdapter = new LicenseAdapter(licenses, getActivity());
        listView.setAdapter(currentAdapter);
    }

    // создание вью фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_moi_licenzii, container,false);

        // находим нужные вкладке ListView элементы View
        listView = (ListView) rootView.findViewById(R.id.listview_licenzii);
        addButton = (Button) rootView.findViewById(R.id.btn_licenzii_dobavit);
        buyButton = (Button) rootView.findViewById(R.id.btn_licenzii_kupit);
        backButton = (Button) rootView.findViewById(R.id.btn_nazad);
        addButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The buy button is hidden right after it is registered, so it keeps its place in the
        // layout but stays out of sight.
        buyButton.setVisibility(View.INVISIBLE);
        // The store must be loaded before loadLicenses reads count2, names and the active flags.
        PermissionHelper.licenseStore.load(getContext());

        loadLicenses();
        return rootView;
    }
}
