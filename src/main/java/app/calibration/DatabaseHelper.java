/*
 * Gives the app one SQLiteOpenHelper over the named database file, with create and upgrade hooks
 * that do nothing.
 */
package app.calibration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database. The tables are not created here: PermissionsActivity brings
 * the schema in line with its own CREATE texts on every start, so onCreate and onUpgrade leave it
 * alone.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "brasavel.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number is above the stored one, so while it
     * stays 1 onUpgrade never runs.
     */
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
