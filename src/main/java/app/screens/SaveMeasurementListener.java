/*
 * Saves the pending measurements under a new named log when the save dialog's button is pressed.
 * An l_hist row is inserted with the current date, the trimmed name and the comment, and every
 * m_hist row whose lh_id is 0 is pointed at that new id, all in one transaction. On success the
 * current log's unsaved data is reset, the save button is hidden, the log list tab is emptied and
 * the graph tab is cleared. The dialog is then dismissed whether or not the save succeeded, unless
 * the name was blank.
 */
package app.screens;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LicenseManager;
import app.calibration2.LogHistory;

import com.brasavel.android.Fragments.IzmerenieActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SaveMeasurementListener implements View.OnClickListener {
    public final EditText nameField, commentField;
    public final IzmerenieActivity activity;

    public SaveMeasurementListener(IzmerenieActivity activity, EditText nameField, EditText commentField) {
        this.activity=activity;
        this.nameField=nameField;
        this.commentField=commentField;
    }
    @Override
    public void onClick(View v) {
        String name = nameField.getText().toString().trim();
        // A blank or all-space name returns at once, leaving the dialog open and nothing saved.
        if (name==null || name.length()==0) return;
        LogHistory log = SpectrumMonitor.currentLog;
        String comment = commentField.getText().toString();
        Boolean success;
        // sets up CalibrationStore.db
        new CalibrationStore(activity);
        try {
            CalibrationStore.db.beginTransaction();
            ContentValues values = new ContentValues();
            Date date = new Date();
            // The date is stored in yyyy.MM.dd form, so the year comes first.
            values.put("lh_date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(date));
            values.put("lh_name", name);
            values.put("lh_comment", comment);
            // insert returns the new row id, which becomes the lh_id of the attached measurements.
            Long logId = CalibrationStore.db.insert("l_hist", null, values);
            values.clear();
            // attach the unsaved measurements (lh_id = 0) to the new log
            values.put("lh_id", logId);
            CalibrationStore.db.update("m_hist", values, "lh_id = ?", new String[]{String.valueOf(0)});
            CalibrationStore.db.setTransactionSuccessful();
            CalibrationStore.db.endTransaction();
            success = true;
        } catch (Exception e) {
            CalibrationStore.db.endTransaction();
            success = false;
        }
        if (success) {
            // The unsaved log is replaced with an empty LogData only after a committed save.
            log.unsavedLog = log.new LogData();
        }
        if (success) {
            IzmerenieActivity.saveButton.setVisibility(View.INVISIBLE);
            // The tab index depends on admin: the log list is at 2 for admins and at 1 otherwise,
            // with the graph one tab before it.
            int tab;
            if (LicenseManager.admin) {
                tab = 2;
            } else {
                tab = 1;
            }
            // instantiateItem returns the pager's fragment at that index, and the list is
            // refreshed only if its view already exists.
            MeasurementLogFragment logFragment = (MeasurementLogFragment) IzmerenieActivity.pagerAdapter.instantiateItem(IzmerenieActivity.viewPager,tab);
            if (logFragment.listView!=null) {
                if (logFragment.items==null)
                    logFragment.items = new ArrayList<>();
                if (logFragment.sharedAdapter==null)
                    logFragment.sharedAdapter = logFragment.new LogAdapter(logFragment.items, logFragment.getContext());
                // items is cleared and the adapter set again, so the list shows empty right after
                // the save.
                logFragment.items.clear();
                logFragment.listView.setAdapter(logFragment.sharedAdapter);
                logFragment.sharedAdapter.notifyDataSetChanged();
            }
            GraphFragment graphFragment = (GraphFragment) IzmerenieActivity.pagerAdapter.instantiateItem(IzmerenieActivity.viewPager,tab-1);
            graphFragment.clearGraph();
        }
        // Dismissal happens after both the success and the failure path.
        activity.saveDialog.dismiss();
    }
}
