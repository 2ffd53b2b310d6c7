/*
 * Confirm handler for the delete-etalon dialog. It shows a "deleted" toast, removes the etalon at
 * the captured position through Calibration, and then has the owning fragment rebuild its list so
 * the removed row disappears.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;

import app.calibration.Calibration;
import c.b.a.a.ViewUtils;

import com.brasavel.android.R;

public class DeleteEtalonListener implements android.content.DialogInterface.OnClickListener {

    public final ManualEtalonFragment owner;
    public final Context context;
    public final int position;

    public DeleteEtalonListener(ManualEtalonFragment owner, Context context, int position) {
        this.owner = owner;
        this.context = context;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        ViewUtils.showToastFromResource(context, R.string.deleted);
        new Calibration().deleteEtalon(context, position);
        owner.refreshEtalonList();
    }
}
