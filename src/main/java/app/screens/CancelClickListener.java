/*
 * Dialog button handler that ignores its fragment argument and does nothing when clicked.
 */
package app.screens;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener
{
    public CancelClickListener(EtalonsFragment fragment)
    {

    }

    public void onClick(DialogInterface dialog, int id){}
}
