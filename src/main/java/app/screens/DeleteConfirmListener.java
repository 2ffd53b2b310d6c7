/*
 * Confirms deletion of one etalon. On click it shows a toast, removes the etalon at the stored
 * position through a new Calibration, then has the fragment rebuild its list.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;

import c.b.a.a.ViewUtils;
import app.calibration.Calibration;

import com.brasavel.android.R;

public class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final EtalonsFragment fragment;
    public final Context context;
    public final int position;

    public DeleteConfirmListener(EtalonsFragment fragment, Context context, int position)
    {
        this.fragment = fragment;
        this.context = context;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int id)
    {
        ViewUtils.showToastFromResource(context, R.string.deleted);
        new Calibration().deleteEtalon(context, position);
        // Rebuilding afterwards keeps row positions equal to etalon indices once one entry is
        // gone.
        fragment.loadEtalons();
    }
}
