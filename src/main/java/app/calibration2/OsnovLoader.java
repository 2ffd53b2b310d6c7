/*
 * Reads every row of the osnov table through CalibrationStore when an instance is built and keeps
 * only the mag value of each row, in cursor order. indexOfMagnitude then maps a mag value to a
 * list position by linear search, returning the first match or -1 when none matches.
 */
package app.calibration2;

import android.content.Context;
import android.database.Cursor;

import app.calibration.CalibrationStore;

import java.util.ArrayList;

public class OsnovLoader {
    public ArrayList<Osnov> osnovs = new ArrayList<Osnov>();

    public class Osnov {
        public int magnitude;

        public Osnov(int id, String o_name_long, String o_name_short, int magnetic_rank, boolean work_status) {
            this.magnitude = magnetic_rank;
        }
    }

    public int indexOfMagnitude(int magnitude) {
        for (int i = 0; i < osnovs.size(); i++) {
            // Duplicate mag values are allowed and the lowest index wins, for example mags [1, -1,
            // 1] give 0 for 1 and 1 for -1.
            if (osnovs.get(i).magnitude == magnitude) {
                return i;
            }
        }
        return -1;
    }

    public OsnovLoader(Context context) {
        CalibrationStore calibrationStore = new CalibrationStore(context);

        Integer osnovCount;
        try {
            // A failing count query is treated as an empty table, leaving osnovs empty rather than
            // throwing.
            osnovCount = calibrationStore.queryInt("SELECT count(*) FROM osnov");
        } catch (Exception e) {
            osnovCount = 0;
        }

        if (osnovCount > 0) {
            Cursor cursor = calibrationStore.queryCursor("SELECT * FROM osnov");

            // moveToFirst returns false on an empty result, which skips the loop; the cursor is
            // closed in both cases.
            if (cursor.moveToFirst()) {
                int id_column_index = cursor.getColumnIndex("o_id");
                int o_name_long_column_index = cursor.getColumnIndex("o_name");
                int o_name_short_column_index = cursor.getColumnIndex("o_sh_name");
                int o_magnetic__rank_column_index = cursor.getColumnIndex("mag");
                int o_work_status_column_index = cursor.getColumnIndex("active");

                do {
                    int id = cursor.getInt(id_column_index);
                    String o_name_long = cursor.getString(o_name_long_column_index);
                    String o_name_short = cursor.getString(o_name_short_column_index);
                    int magnetic_rank = cursor.getInt(o_magnetic__rank_column_index);
                    boolean work_status = cursor.getInt(o_work_status_column_index) > 0;

                    osnovs.add(new Osnov(id, o_name_long, o_name_short, magnetic_rank, work_status));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
