/*
 * Positive-button handler for the delete-confirmation dialog. It removes the record at the
 * captured list position from both history tables in one transaction. Only if that succeeds does
 * it drop the same index from the in-memory ids, dates and labels lists and bind a fresh adapter
 * to the fragment's list view. On failure the lists stay untouched and an error message is shown
 * through ViewUtils. The dialog is dismissed either way.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LogHistory;
import c.b.a.a.ViewUtils;
import com.brasavel.android.R;

//DIALOG_BTN_POSITIVE при удалении записи
public class DeleteMeasurementListener implements DialogInterface.OnClickListener {

    public final MeasurementListFragment fragment;
    /**
     * Index into the parallel ids, dates and labels lists of SpectrumMonitor.currentLog, fixed
     * when the popup for that row was opened.
     */
    public final int position;

    public DeleteMeasurementListener(MeasurementListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Boolean removed = false, success = true;
        LogHistory logHistory = SpectrumMonitor.currentLog;
        Context context = fragment.getContext();
        // The instance is discarded; only the static CalibrationStore.db is used below.
        new CalibrationStore(context);
        Long id = logHistory.ids.get(position);

        //удаляем запись измерения из БД
        try {
            // Child rows in m_hist are deleted before the l_hist row. In the catch, ending the
            // transaction without setTransactionSuccessful rolls back both deletes.
            CalibrationStore.db.beginTransaction();
            CalibrationStore.db.delete("m_hist", "lh_id = ?", new String[]{String.valueOf(id)});
            CalibrationStore.db.delete("l_hist", "lh_id = ?", new String[]{String.valueOf(id)});
            CalibrationStore.db.setTransactionSuccessful();
            CalibrationStore.db.endTransaction();
        } catch (Exception ex) {
            CalibrationStore.db.endTransaction();
            success = false;
        }

        //если удаление произошло поменяться отображение списка записей
        if (success) {
            // All three lists lose the same index so they stay aligned; labels is the same list
            // object the fragment holds as measurementNames, so the new adapter sees the shorter
            // list.
            logHistory.ids.remove(position);
            logHistory.dates.remove(position);
            logHistory.labels.remove(position);

            removed = true;
        }

        if (removed) {
            MeasurementListFragment.adapter = fragment.new MeasurementAdapter(fragment.measurementNames,
                            fragment.getActivity());
            fragment.listView.setAdapter(MeasurementListFragment.adapter);

            //проверяем не кончились ли записи измереий
            if (SpectrumMonitor.currentLog.ids.size() == 0)
                fragment.emptyText.setText(fragment.getContext().getResources()
                        .getString(R.string.err_measuring_save_list_is_empty));
        } else {
            ViewUtils.showToastFromResource(fragment.getContext(), R.string.err_deleting);
        }

        dialog.dismiss();
    }
}
