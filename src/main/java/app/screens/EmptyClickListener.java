/*
 * Click handler that does nothing. An alert dialog still closes by itself when a button using it
 * is pressed.
 */
package app.screens;

import android.content.DialogInterface;

public class EmptyClickListener implements android.content.DialogInterface.OnClickListener {

    public EmptyClickListener(ManualEtalonFragment owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
    }
}
