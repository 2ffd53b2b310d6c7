/*
 * Shows a two-level list from a ModelCatalog: first the device group names, then the models of one
 * chosen group, with a dialog of status and comment for a tapped model. The catalog's supported
 * flag and selectedIndex hold the current level. showItemDialog moves down a level, goBack moves
 * up or leaves for StartFragment, and refreshList rebuilds the adapter after each change. Row taps
 * in DeviceAdapter call back into the fragment with their position.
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

import androidx.fragment.app.Fragment;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import app.calibration2.ModelCatalog;
import c.b.a.a.ViewUtils;

import java.util.ArrayList;

public class SupportedDevicesFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;

    /**
     * Catalog whose supported and selectedIndex fields are changed in place as the user moves
     * between levels. The object passed to the constructor sees those changes.
     */
    public ModelCatalog model;
    public AlertDialog.Builder dialogBuilder;
    public ListView listView;
    public Button backButton;
    public ArrayList<String> devices;
    /**
     * Each refreshList replaces it with a fresh adapter.
     */
    public DeviceAdapter adapter;


    /**
     * For the framework re-creating the screen (e.g. after the process was restored): an empty
     * catalog, until the activity routes on.
     */
    public SupportedDevicesFragment() {
        this(new ModelCatalog());
    }

    public SupportedDevicesFragment(ModelCatalog m) {
        model = m;
    }

    /**
     * Needs listView, so it can only run once onCreateView has found it. Example: with groups A
     * and B at the top level, the rows read A.name and B.name; after tapping row 1, the rows are
     * B's models.
     */
    public void refreshList() {

        // The catalog's flags decide the level: supported means the group list, otherwise the
        // models of devices[selectedIndex]. An index of -1 gives an empty list rather than an
        // out-of-range lookup.
        if (model.supported) {
            // top level: names of all device groups
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < model.devices.size(); i++) {
                names.add(model.devices.get(i).name);
            }
            devices = names;
        } else {
            devices = model.selectedIndex != -1 ?  model.devices.get(model.selectedIndex).models : new ArrayList<String>();

        }

        getContext();
        adapter = new DeviceAdapter(devices, getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * At the model level, back returns to the group list instead of leaving the screen. Only from
     * the group level does it go to StartFragment.
     */
    public void goBack() {
        if (model.supported) {
            ((FirstActivity) getActivity()).replaceFragment(new StartFragment());
        } else {
            model.supported = true;
            // The flags are reset before refreshList, which reads them to build the group names.
            model.selectedIndex = -1;
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_supported_device, container, false);

        Context context = inflater.getContext();

        listView = rootView.findViewById(R.id.listview_SD);
        backButton = rootView.findViewById(R.id.btn_SD_back);

        refreshList();

        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_SD_back:
                goBack();
                break;
        }
    }

    /**
     * At the group level a tap drills into that group. At the model level it opens a dialog for
     * the model. models, statuses and comments are read at the same index, so the three lists
     * must stay the same length.
     */
    public void showItemDialog(int itemIndex) {
        // itemIndex is a position in the group-name list here. It matches the index in
        // model.devices because refreshList built that list in the same order.
        if (model.supported) {
            model.supported = false;
            model.selectedIndex = itemIndex;
            refreshList();

        } else {

            Context context = getActivity();
            dialogBuilder = new AlertDialog.Builder(context);
            // selectedIndex must still point at the group whose models are listed. The row
            // position indexes that group's lists.
            ModelCatalog.Device group = model.devices.get(model.selectedIndex);
            ArrayList<String> info = new ArrayList<>();
            info.add(group.models.get(itemIndex));
            info.add(group.statuses.get(itemIndex));
            info.add(group.comments.get(itemIndex));
            dialogBuilder.setTitle(info.get(0));
            // The listener is empty, so tapping OK only closes the dialog, as AlertDialog buttons
            // do by default.
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.setMessage("Статус-" + info.get(1)
                    + "\n" + info.get(2)
            );

            dialogBuilder.setCancelable(true);
            dialogBuilder.show();

        }
    }

    /**
     * Binds each string to one row layout and routes taps on the row or its title to
     * showItemDialog with the row's position.
     */
    public class DeviceAdapter extends ArrayAdapter<String> implements View.OnClickListener {

        public class ViewHolder {
            public TextView title;
        }

        public Context context;

        public DeviceAdapter(ArrayList<String> data, Context context) {
            super(context, R.layout.listview_item_sd, data);
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();
            Object object = getItem(position);
            String dataModel = (String) object;

            ViewUtils.showToast(context, String.valueOf(v.getId()));
            switch (v.getId()) {

            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String model = getItem(position);
            DeviceAdapter.ViewHolder viewHolder;

            // A new row is inflated only when no recycled view is offered. A recycled view carries
            // its ViewHolder in the tag, which saves the findViewById.
            if (convertView == null) {

                viewHolder = new DeviceAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_item_sd, parent, false);
                viewHolder.title = (TextView) convertView.findViewById(R.id.txt_item_SD);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceAdapter.ViewHolder) convertView.getTag();
            }

            // Listeners are set on every bind, not only on inflation, because a recycled row may
            // now stand for a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemDialog(position);
                }
            });

            // Taps on the title and on the rest of the row both lead to the same call.
            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemDialog(position);
                }
            });


            viewHolder.title.setText(model);

            return convertView;
        }
    }
}
