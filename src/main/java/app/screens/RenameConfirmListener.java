/*
 * Click handler that takes over the rename dialog's Save button, so the dialog stays open until a
 * non-empty name is given. With a valid name it changes the in-memory label at the stored position
 * and writes lh_name to the matching l_hist row. It then rebuilds the fragment's static adapter
 * and closes the dialog.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LogHistory;

public class RenameConfirmListener implements View.OnClickListener {

    public final MeasurementListFragment fragment;
    public final EditText nameEdit;
    public final int position;
    public final AlertDialog dialog;

    public void onClick(View v) {
        // Leading and trailing spaces are dropped, so "  Run 2 " becomes "Run 2" and an entry of
        // only spaces becomes empty.
        String newName = nameEdit.getText().toString().trim();

        //если не заполнено поле выхо
        if (TextUtils.isEmpty(newName))
            return;

        LogHistory logHistory = SpectrumMonitor.currentLog;
        Context context = fragment.getContext();
        // The label changes in memory before the database update, and the id at the same index
        // selects the row to update.
        logHistory.labels.set(position, newName);
        ContentValues values = new ContentValues();
        values.put("lh_name", newName);
        new CalibrationStore(context);
        CalibrationStore.db.update("l_hist", values, "lh_id = ?",
                new String[]{String.valueOf(logHistory.ids.get(position))});

        MeasurementListFragment.adapter = fragment.new MeasurementAdapter(fragment.measurementNames,
                fragment.getActivity());
        fragment.listView.setAdapter(MeasurementListFragment.adapter);
        dialog.dismiss();
    }

    public RenameConfirmListener(MeasurementListFragment fragment, EditText nameEdit,
                          int position, AlertDialog dialog) {
        this.fragment = fragment;
        this.nameEdit = nameEdit;
        this.position = position;
        this.dialog = dialog;
    }
}
