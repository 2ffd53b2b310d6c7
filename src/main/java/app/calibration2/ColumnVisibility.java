package app.calibration2;

import android.view.View;
import android.widget.LinearLayout;

import app.calibration.CalibrationStore;

import java.util.ArrayList;

/**
 * visible and widths are indexed by column and have no initializer here, so they must be assigned
 * before any call. The static db must be set before setVisible.
 */
public class ColumnVisibility{
    public ArrayList<Boolean> visible;
    public ArrayList<Float> widths;

    public static CalibrationStore db;

    public Boolean isVisible(int index){return this.visible.get(index);}

    /**
     * INVISIBLE rather than GONE keeps the view in layout. The space it takes is decided by
     * getLayoutParams.
     */
    public int getVisibility(int index){
        if (this.visible.get(index)) return View.VISIBLE;
        return View.INVISIBLE;
    }

    /**
     * Visible columns other than 0 share the row by their widths weight. Hidden columns get zero
     * width and zero weight. Column 0 (the icon) takes its own width, with no weight.
     */
    public LinearLayout.LayoutParams getLayoutParams(int index){
        if (this.visible.get(index)){
            if (index != 0){
                return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, this.widths.get(index));
            }
            else{
                return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
        else{
            return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        }
    }
    /**
     * Only indexes 0 to 4 are persisted. Any other index changes only in memory.
     */
    public void setVisible(int index, boolean value){
        this.visible.set(index, value);
        switch (index){
            case 0:
            {
                //Record of icon
                db.saveParam("LogFieldsIcon", 0, "", value, 0.0);
                break;
            }
            case 1:
            {
                //Record of time
                db.saveParam("LogFieldsTime", 0, "", value, 0.0);
                break;
            }
            case 2:
            {
                //Record of thickness
                db.saveParam("LogFieldsThickness", 0, "", value, 0.0);
                break;
            }
            case 3:
            {
                //Record of name
                db.saveParam("LogFieldsName", 0, "", value, 0.0);
                break;
            }
            case 4:
            {
                //Record of osnov
                db.saveParam("LogFieldsOsnov", 0, "", value, 0.0);
                break;
            }
        }
    }
}
