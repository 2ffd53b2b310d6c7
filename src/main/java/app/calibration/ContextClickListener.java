/*
 * Click handler that passes the context saved at construction to ViewUtils.openAppInMarket each
 * time its view is clicked.
 */
package app.calibration;

import android.content.Context;
import android.view.View;

import c.b.a.a.ViewUtils;

public class ContextClickListener implements View.OnClickListener
{
    public final Context context;
    public ContextClickListener(CalibrationClient client, final Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.openAppInMarket(context);
    }
}
