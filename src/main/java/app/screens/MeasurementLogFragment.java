/*
 * Shows the current measurement log in a list and lets the user choose visible columns, open a
 * detail dialog and delete entries. The shared SpectrumMonitor.currentLog decides through its
 * unsaved flag whether the unsaved or the saved records are used, in every method here. Column
 * visibility is kept in SpectrumMonitor.logFields under indices 0 to 4. The settings popup writes
 * these flags, and LogAdapter reads them for every row it draws. After each accepted change,
 * refreshList rebuilds the adapter and stores it in the static sharedAdapter. Deleting an entry
 * updates the log store, redraws the graph tab of the hosting activity and removes the row from
 * the list.
 */
package app.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LicenseManager;
import app.calibration2.TrackInfo;

import com.brasavel.android.Fragments.IzmerenieActivity;
import com.brasavel.android.IzmerenieEditActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

/**
 * Вкладка журнала измерений: список записей с настройкой отображаемых столбцов
 * и удалением отдельных записей.
 */

public class MeasurementLogFragment extends Fragment implements View.OnClickListener {
    //  Переменные относящиеся к UI
    public ArrayList<TrackInfo> items;
    public ListView listView;
    public View rootView;
    /**
     * Holds whichever dialog was opened last, the settings popup or the detail dialog. The dismiss
     * handlers close whatever is stored here at click time.
     */
    public Dialog dialog;
    public TextView iconButton, metalTypeButton, timeButton, thicknessButton, nameButton, closeButton;
    public CheckBox iconCheckBox, metalTypeCheckBox, timeCheckBox, thicknessCheckBox, nameCheckBox;
    public Button settingsButton;
    /**
     * Static, so it outlives this fragment instance; it is replaced on every refreshList call.
     */
    public static LogAdapter sharedAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_log, container, false);
        listView = rootView.findViewById(R.id.listview_izmereniyaEdit_log);
        settingsButton = rootView.findViewById(R.id.btn_IzmereniyaEdit_TabLog_settings);
        // Must come after listView is bound, because refreshList sets the adapter on it.
        refreshList();

        settingsButton.setOnClickListener(this);

        return rootView;
    }


    /**
     * Обновляет лог изместений
     */
    public void refreshList() {
        // The unsaved flag chooses the source list, so the same fragment serves both the live log
        // and a saved one.
        if (SpectrumMonitor.currentLog.unsaved) {
            items = SpectrumMonitor.currentLog.getUnsavedRecords();
        } else {
            items = SpectrumMonitor.currentLog.getSavedRecords();
        }

        // A new adapter is built on each refresh instead of notifying the old one. Rows then pick
        // up new column settings and a newly chosen record list.
        sharedAdapter = new LogAdapter(items, getContext());

        listView.setAdapter(sharedAdapter);
    }


    /**
     * Этот метод обрабатывает все нажатия на экране
     *
     * @param v - View на котором произошло событие
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Builds a new popup on every press and returns without refreshList, since opening the
            // popup changes no setting.
            case R.id.btn_IzmereniyaEdit_TabLog_settings:
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View view = layoutInflater.inflate(R.layout.popup_with_checkbox, null);
                dialog = new Dialog(getContext());
                dialog.setContentView(view);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setCancelable(true);
                dialog.show();
                iconCheckBox = view.findViewById(R.id.checkBox_ikonkaElementa);
                metalTypeCheckBox = view.findViewById(R.id.checkBox_MetalType);
                timeCheckBox = view.findViewById(R.id.checkBox_vremyaIzmereniya);
                thicknessCheckBox = view.findViewById(R.id.checkBox_tolschina);
                nameCheckBox = view.findViewById(R.id.checkBox_nazvanieElementa);

                iconButton = view.findViewById(R.id.btn_popupIkonkaElementa);
                metalTypeButton = view.findViewById(R.id.btn_popupMetalType);
                timeButton = view.findViewById(R.id.btn_popupVremyaIzmereniya);
                thicknessButton = view.findViewById(R.id.btn_popupTolschina);
                nameButton = view.findViewById(R.id.btn_popupNazvanieElementa);
                closeButton = view.findViewById(R.id.btn_close);

                // The checkbox states come from logFields: index 0 for the icon, 1 for time, 2 for
                // the tolschina column, 3 for the element name and 4 for the metal type.
                iconCheckBox.setChecked(SpectrumMonitor.logFields.isVisible(0));
                if (LicenseManager.combinedLimits.isAlEnabled()) {
                    metalTypeCheckBox.setChecked(SpectrumMonitor.logFields.isVisible(4));
                } else {
                    // Without the Al licence option, the metal type row is collapsed to zero
                    // height. Its checkbox gets no click listener below.
                    LinearLayout sm = view.findViewById(R.id.setup_menu_al);
                    ViewGroup.LayoutParams params = sm.getLayoutParams();
                    params.height = 0;
                    sm.setLayoutParams(params);
                }
                timeCheckBox.setChecked(SpectrumMonitor.logFields.isVisible(1));
                thicknessCheckBox.setChecked(SpectrumMonitor.logFields.isVisible(2));
                nameCheckBox.setChecked(SpectrumMonitor.logFields.isVisible(3));

                iconCheckBox.setOnClickListener(this);
                if (LicenseManager.combinedLimits.isAlEnabled()) {
                    metalTypeCheckBox.setOnClickListener(this);
                }
                timeCheckBox.setOnClickListener(this);
                thicknessCheckBox.setOnClickListener(this);
                nameCheckBox.setOnClickListener(this);

                iconButton.setOnClickListener(this);
                metalTypeButton.setOnClickListener(this);
                timeButton.setOnClickListener(this);
                thicknessButton.setOnClickListener(this);
                nameButton.setOnClickListener(this);
                closeButton.setOnClickListener(this);
                // Returns before refreshList; only a changed column flag should rebuild the list.
                return;
            case R.id.btn_close:
            case R.id.btn_close_layout:
                dialog.dismiss();
                return;
            // The label buttons toggle their checkbox and then fall through on purpose into the
            // checkbox case, which saves the new state. A tap on the checkbox itself has already
            // toggled it, so that case only records isChecked.
            case R.id.btn_popupIkonkaElementa:
                iconCheckBox.setChecked(!iconCheckBox.isChecked());
            case R.id.checkBox_ikonkaElementa:
                SpectrumMonitor.logFields.setVisible(0, iconCheckBox.isChecked());
                break;
            // The label button still gets a listener when Al is disabled. Here it toggles nothing,
            // and the next case then returns without refreshing.
            case R.id.btn_popupMetalType:
                if (LicenseManager.combinedLimits.isAlEnabled()) {
                    metalTypeCheckBox.setChecked(!metalTypeCheckBox.isChecked());
                }
            case R.id.checkBox_MetalType:
                if (LicenseManager.combinedLimits.isAlEnabled()) {
                    SpectrumMonitor.logFields.setVisible(4, metalTypeCheckBox.isChecked());
                } else {
                    return;
                }
                break;
            case R.id.btn_popupVremyaIzmereniya:
                timeCheckBox.setChecked(!timeCheckBox.isChecked());
            case R.id.checkBox_vremyaIzmereniya:
                SpectrumMonitor.logFields.setVisible(1, timeCheckBox.isChecked());
                break;
            case R.id.btn_popupNazvanieElementa:
                nameCheckBox.setChecked(!nameCheckBox.isChecked());
            case R.id.checkBox_nazvanieElementa:
                SpectrumMonitor.logFields.setVisible(3, nameCheckBox.isChecked());
                break;
            case R.id.btn_popupTolschina:
                thicknessCheckBox.setChecked(!thicknessCheckBox.isChecked());
            case R.id.checkBox_tolschina:
                SpectrumMonitor.logFields.setVisible(2, thicknessCheckBox.isChecked());
                break;
            // Unknown ids return without refreshing. Only the cases that reach break below rebuild
            // the list.
            default:
                return;
        }
        // Rebuilding makes every row reapply the new visibility flags, for example hiding the time
        // column right after its box is cleared.
        refreshList();
    }

    /**
     * Показывает подробности об измерении
     *
     * @param position - позиция измерения в списке
     */


    public void showItemDetails(final int position) {

        // The list position is mapped through carElements to an index into readings. The thickness value
        // further down is read by position, not by this index.
        int logPosition;
        if (SpectrumMonitor.currentLog.unsaved) {
            logPosition = SpectrumMonitor.currentLog.unsavedLog.carElements.get(position);
        } else {
            logPosition = SpectrumMonitor.currentLog.savedLog.carElements.get(position);
        }
        final LinearLayout detailsLayout = (LinearLayout) getLayoutInflater().
                inflate(R.layout.dialog_log_poz_info, null);
        final Button nazad = (Button) detailsLayout.findViewById(R.id.btn_popupNazad);
        final ImageView foto = (ImageView) detailsLayout.findViewById(R.id.img_carWithSelectedPart);
        final TextView name = (TextView) detailsLayout.findViewById(R.id.log_element_name);
        final TextView density = (TextView) detailsLayout.findViewById(R.id.log_element_density);
        // Dismisses the dialog field at click time. That field is set to this detail dialog below,
        // before it is shown.
        nazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        foto.setImageDrawable(getResources().getDrawable(SpectrumMonitor.readings.get(logPosition).fullImage));
        name.setText(SpectrumMonitor.readings.get(logPosition).label);

        if (SpectrumMonitor.currentLog.unsaved) {
            density.setText(getContext().getResources().getString(R.string.tolschina) + " - " +
                    Calibration.configStore.formatCurrent(SpectrumMonitor.currentLog.unsavedLog.densityValues.get(position), false));
        } else {
            density.setText(getContext().getResources().getString(R.string.tolschina) + " - " +
                    Calibration.configStore.formatCurrent(SpectrumMonitor.currentLog.savedLog.densityValues.get(position), false));
        }
        // Overwrites the field that may still hold the settings popup. From now on, dismiss calls
        // refer to this dialog.
        dialog = new Dialog(getContext()); // диалтговое окно
        dialog.setContentView(detailsLayout);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Draws one log row per TrackInfo. Its layout follows the column widths and visibility flags
     * in SpectrumMonitor.logFields.
     */
    public class LogAdapter extends ArrayAdapter<TrackInfo> {

        public LogAdapter(ArrayList<TrackInfo> items, Context context) {
            super(context, R.layout.listview_item_moi_izmereniya, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Чекаем доставаемое View если можно
            TrackInfo track = getItem(position);
            // Holder pattern: child views are looked up once per inflated row and reused through
            // the tag when the ListView recycles convertView.
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_item_izmereniya_edit_log, parent, false);

                viewHolder.dataRow = (LinearLayout) convertView.findViewById(R.id.log_data);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.img_izmerenieEditLog);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_izmerenieEditLog_osnov);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_izmerenieEditLog_time);
                viewHolder.thicknessText = (TextView) convertView.findViewById(R.id.txt_izmerenieEditLog_density);
                viewHolder.partNameText = (TextView) convertView.findViewById(R.id.txt_izmerenieEditLog_partName);
                viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btn_izmerenieEditLog_delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The weight sum is the total of all configured column widths. With widths 1, 2, 1, 1
            // it is 5, so a column of weight 2 takes two fifths of the row.
            float weights = 0;
            for (int i = 0; i < SpectrumMonitor.logFields.widths.size(); i++)
                weights += SpectrumMonitor.logFields.widths.get(i);
            viewHolder.dataRow.setWeightSum(weights);


//          применение настроек для отображения данных в журнале
            viewHolder.iconView.setVisibility(SpectrumMonitor.logFields.getVisibility(0));
            if (LicenseManager.combinedLimits.isAlEnabled()) {
                viewHolder.nameText.setVisibility(SpectrumMonitor.logFields.getVisibility(4));
            } else {
                // Without the Al option, the text is made INVISIBLE rather than GONE, so its
                // column still keeps its width.
                viewHolder.nameText.setVisibility(View.INVISIBLE);
            }
            viewHolder.timeText.setVisibility(SpectrumMonitor.logFields.getVisibility(1));
            viewHolder.thicknessText.setVisibility(SpectrumMonitor.logFields.getVisibility(2));
            viewHolder.partNameText.setVisibility(SpectrumMonitor.logFields.getVisibility(3));
            // A hidden icon also gets zero width and zero weight, so it gives up its share of the
            // row.
            if (!SpectrumMonitor.logFields.isVisible(0)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
                viewHolder.iconView.setLayoutParams(params);
            }
            // Each text column takes its layout params, and therefore its weight, from logFields
            // under the same index used for its visibility.
            viewHolder.nameText.setLayoutParams(SpectrumMonitor.logFields.getLayoutParams(4));
            viewHolder.timeText.setLayoutParams(SpectrumMonitor.logFields.getLayoutParams(1));
            viewHolder.thicknessText.setLayoutParams(SpectrumMonitor.logFields.getLayoutParams(2));
            viewHolder.partNameText.setLayoutParams(SpectrumMonitor.logFields.getLayoutParams(3));

            // A null item still gets its layout, listeners and delete button, but its views keep
            // whatever content they had before.
            if (track != null)
                viewHolder.iconView.setImageDrawable(getResources().getDrawable(track.icon));
            if (track != null) viewHolder.nameText.setText(track.osnov);
            if (track != null) viewHolder.timeText.setText(track.time);
            // Displayed thickness is the current unit factor times track.densityValue, followed by
            // the unit name. For example, a factor of 2 and a density value of 15 show 30 and then the
            // name.
            if (track != null)
                viewHolder.thicknessText.setText(String.valueOf(Calibration.configStore.currentValue() * track.densityValue) + " " + Calibration.configStore.currentName());
            if (track != null) viewHolder.partNameText.setText(track.partName);
            // Every data column opens the same detail dialog for this row. position is captured as
            // final, so each listener keeps the index of the row it was bound to.
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemDetails(position);
                }
            });
            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemDetails(position);
                }
            });
            viewHolder.timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemDetails(position);
                }
            });
            viewHolder.thicknessText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemDetails(position);
                }
            });
            viewHolder.partNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemDetails(position);
                }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The unsaved log deletes through its own method. A saved entry is removed
                    // from the m_hist table by the id stored at the same position, then from the
                    // in-memory saved log.
                    if (SpectrumMonitor.currentLog.unsaved) {
                        SpectrumMonitor.currentLog.deleteItem(getContext(), position);
                    } else {
                        // удаление записи из сохранённого журнала
                        new CalibrationStore(getContext());
                        // Only the static CalibrationStore.db handle is used; the instance created
                        // above is not kept.
                        CalibrationStore.db.delete("m_hist", "mh_id = ?",
                                new String[]{String.valueOf(SpectrumMonitor.currentLog.savedLog.ids.get(position))});
                        SpectrumMonitor.currentLog.savedLog.removeAt(position);
                    }
                    // In the live screen the graph tab is at index 1 when admin is set, otherwise 0;
                    // the saved-log screen has no admin tab, so its graph is always at 0.
                    GraphFragment graphFragment;
                    if (SpectrumMonitor.currentLog.unsaved) {
                        graphFragment = (GraphFragment) IzmerenieActivity.pagerAdapter
                                .instantiateItem(IzmerenieActivity.viewPager,
                                        LicenseManager.admin ? 1 : 0);
                    } else {
                        graphFragment = (GraphFragment) IzmerenieEditActivity.pagerAdapter
                                .instantiateItem(IzmerenieEditActivity.viewPager,
                                        0);
                    }

                    // The graph is cleared before it is reloaded, so it is redrawn from the log
                    // after the deletion.
                    graphFragment.clearGraph();
                    graphFragment.loadGraph();

                    // These guards keep the removal below from failing when the fields were never
                    // set. A new adapter built here is not attached to any list.
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    if (sharedAdapter == null) {
                        sharedAdapter = new LogAdapter(items, getContext());
                    }

                    // Removes the row from the fragment's current list; the log store was already
                    // updated above. Index position must still refer to the same entry in both.
                    items.remove(position);

                    // Redraws this adapter's rows. Positions captured by the old listeners are
                    // rebound when rows are drawn again.
                    notifyDataSetChanged();

                    if (SpectrumMonitor.currentLog.unsaved) {
                        // Only the live screen has the save button, so it is updated only for the
                        // unsaved log.
                        IzmerenieActivity.updateSaveButton();
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the child views of one row, so getView does not search the row again on reuse.
         */
        public class ViewHolder {
            public LinearLayout dataRow;
            public ImageView iconView;
            public TextView nameText, timeText, thicknessText, partNameText;
            public Button deleteButton;
        }
    }
}
