/*
 * Positive-button listener for the rename dialog whose body does nothing, because after the dialog
 * is shown its Save button gets RenameConfirmListener instead.
 */
package app.screens;

import android.content.DialogInterface;

//DIALOG_BTN_POSITIVE при переименовании записи
public class SaveRenameListener implements DialogInterface.OnClickListener {

    public SaveRenameListener(MeasurementListFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //нажатие обрабатывает RenameConfirmListener
    }
}
