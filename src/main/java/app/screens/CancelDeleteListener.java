/*
 * Negative-button handler for the delete-confirmation dialog: it only closes the dialog, so
 * nothing is removed from the database or the list.
 */
package app.screens;

import android.content.DialogInterface;

//DIALOG_BTN_NEGATIVE при удалении записи
public class CancelDeleteListener implements DialogInterface.OnClickListener {

    public CancelDeleteListener(MeasurementListFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
