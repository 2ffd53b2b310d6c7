/*
 * Negative-button handler for the rename dialog: it only closes the dialog, and the stored name
 * and the list stay as they were.
 */
package app.screens;

import android.content.DialogInterface;

//DIALOG_BTN_NEGATIVE при переименовании записи
public class CancelRenameListener implements DialogInterface.OnClickListener {

    public CancelRenameListener(MeasurementListFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
