/*
 * Keeps one SQLite connection in a static field, opened by the constructor through DatabaseHelper
 * and used by every method, so an instance must be built before any call. Named settings live in
 * the params table with integer, text, boolean and double columns: saveParam writes all of them,
 * and each typed getter reads one back, falling back to 0, false or "" when the name is missing,
 * repeated or unreadable. saveCalibration rebuilds the fl and calibr tables from its arguments
 * plus tone and calibration state in AppState and Calibration. loadByQrcode collects license
 * limits for one code.
 */
package app.calibration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calibration2.LicenseManager;
import app.calibration2.ToneController;

import java.util.ArrayList;

public class CalibrationStore 
{
	/**
	 * Static, so all instances share it; each construction replaces it with a new writable
	 * database.
	 */
	public static SQLiteDatabase db;
	
	public CalibrationStore(Context context) 
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
	    db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Upsert by name: a zero count inserts, otherwise every row with this name is updated, and all
	 * five value columns are overwritten each time.
	 */
	public void saveParam(String p_name, Integer p_value_integer, String p_value_text, Boolean p_value_boolean, Double p_value_double)
	{
		ContentValues cv = new ContentValues();

	    cv.put("p_name", p_name);
	    cv.put("p_value_integer", p_value_integer);
	    cv.put("p_value_text", p_value_text);
	    cv.put("p_value_boolean", p_value_boolean);
	    cv.put("p_value_double", p_value_double);
	    
	    // countWhere also returns 0 when the query fails, which leads to an insert.
	    Integer l_n = countWhere("params", "p_name", p_name);
	    if (l_n == 0) 
	    	db.insert("params", null, cv);
	    else
	    	db.update("params", cv, "p_name = ?", new String[] {p_name});
	}
	
	/**
	 * The flag is the row's existence: true adds it only if absent, keeping any stored value, and
	 * false removes it.
	 */
	public void setHaveAnySensor(Boolean sensorPresent)
	{
		if (sensorPresent)
		{
			if (!hasParam("HaveAnySensor"))
				saveParam("HaveAnySensor", 1, "", false, (double) 0);
		}
		else
		{
			deleteParam("HaveAnySensor");
		}
	}
	
	//сохранение калибровки
    public void saveCalibration (ArrayList<Integer> levels, ArrayList<ArrayList<Double>> calibrValues, ArrayList<String> calibrFrequencies, int mType, int orderId) 
    {
        ContentValues cvTemplate = new ContentValues();
        ContentValues cvCalibr = new ContentValues();
        try 
        {
            // setTransactionSuccessful is reached only if no exception occurs, so any failure
            // rolls back the deletes and inserts together and is thrown on to the caller.
            db.beginTransaction ();

            // амплитуды всех тонов по порядку
            ToneController toneController = AppState.toneController;
            ArrayList<Double> amplitudes = new ArrayList<> ();
            for (int t = 0; t < toneController.tones.size (); t++)
                amplitudes.add (Double.valueOf (toneController.tones.get (t).volume));

            // A positive mType rebuilds both tables; otherwise fl is left alone and only this
            // order's calibr rows are replaced.
            if (mType > 0) // сохраняем все данные калибровки
            {
                db.delete ("calibr", null, null);
                db.execSQL ("DELETE FROM fl");
                for (int f = 0; f < calibrFrequencies.size (); f++) //цикл с шагом 1
                {
                    // fi is the matching tone's index and is reused for amplitudes,
                    // Calibration.values, Calibration.airMinimums and the harmonics; a frequency
                    // string that does not parse throws and rolls everything back.
                    int fi = AppState.toneController.indexOf (Double.valueOf (calibrFrequencies.get (f)));
                    ArrayList<Double> toneCoefficients = AppState.toneController.tones.get (fi).harmonics;

                    cvTemplate.put ("fl_f", Double.valueOf (calibrFrequencies.get (f)));
                    cvTemplate.put ("fl_a", amplitudes.get (fi));
                    cvTemplate.put ("fl_c", Calibration.values.get (fi));
                    cvTemplate.put ("fl_zc", Calibration.airMinimums.get (fi));
                    // The first two harmonic coefficients are stored, so each list needs at least
                    // two entries.
                    cvTemplate.put ("fl_tk", toneCoefficients.get (0));
                    cvTemplate.put ("fl_tb", toneCoefficients.get (1));

                    db.insert ("fl", null, cvTemplate);
                    cvTemplate.clear ();
                }
            }
            else // удаляем данные для текущего порядка
                db.execSQL ("DELETE FROM calibr WHERE o_id=" + String.valueOf (orderId));

            // One row per frequency and level pair, e.g. 3 frequencies and 4 levels give 12 rows;
            // calibrValues is indexed level first, then frequency, and fl_f is stored here as the
            // given string, not the parsed Double used in fl.
            for (int f = 0; f < calibrFrequencies.size (); f++) //по одной на каждую калибровочную частоту
                for (int l = 0; l < levels.size (); l++) // по одной на каждый подуровень
                {
                    cvCalibr.put ("micron", levels.get (l));
                    cvCalibr.put ("nops", calibrValues.get (l).get (f));
                    cvCalibr.put ("fl_f", calibrFrequencies.get (f));
                    cvCalibr.put ("o_id", orderId);

                    db.insert ("calibr", null, cvCalibr);
                    cvCalibr.clear ();
                }
            db.setTransactionSuccessful ();
        } finally {
            db.endTransaction ();
        }
    }
	
	/**
	 * Any failure, including a missing table, reads as 0 rows.
	 */
	public Integer countCalibration()
	{
		try
        {
			return queryInt("SELECT count(*) FROM calibr");
        }
        catch (Exception e) {}
		return 0;
	}
	
	public boolean hasParam(String name)
	{
		Integer cnt = countWhere("params", "p_name", name);
		return (cnt > 0) ? true : false;
	}
	
	public void deleteParam (String name)
	{
		db.execSQL("DELETE FROM params WHERE p_name = ?", new Object[] {name});
	}
	
	/**
	 * Yields the first column of a single-row result as an int, and 0 for no rows, several rows or
	 * an unreadable value; errors from rawQuery itself are not caught here, and the cursor is
	 * closed on every path.
	 */
	public Integer queryInt (String sql)
	{
		try (Cursor c = db.rawQuery (sql, null))
		{
			if (c.moveToFirst ()) 
			{
				//если не одно значение - не годится
				if (c.getCount () != 1)
					return 0;
				
				try
		        {
		        	return c.getInt (0);
		        }
		        catch (Exception e) {}
			}
		}
		
		return 0;
	}
	
	public Integer countWhere(String p_table_name, String p_column_name, String value)
	{
		// Table and column names go straight into the SQL; only the value is bound.
		String l_sql = "SELECT count(*) FROM " + p_table_name + " WHERE " + p_column_name + " = ?";
		try (Cursor c = db.rawQuery(l_sql, new String[] {value}))
        {
			if (c.moveToFirst()) 
			{
				//если не одно значение - не годится
				if (c.getCount() != 1)
					return 0;
				
			
		        	// count(*) always yields exactly one row, so this is the number of matches.
		        	return c.getInt(0);
			}
        }
        catch (Exception e) {}
		return 0;
	}
	
	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor queryCursor(String sql)
	{
		return db.rawQuery(sql, null);
	}
	
	//получение информации по лицензии из базы и сохранение её в класс LicenseLimits
	public LicenseManager.LicenseLimits loadByQrcode (String qrcode)
	{
		LicenseManager.LicenseLimits licenseLimits = new LicenseManager.LicenseLimits ();
		String SQL = "SELECT * FROM l_data WHERE qrcode = ?";
		Cursor c = db.rawQuery (SQL, new String[] {qrcode});
		// One limit is added per matching row, with any l_boolean above 0 read as true; no match
		// returns an empty LicenseLimits.
		if (c.moveToFirst ())
			do {
		      // получаем значения по именам столбцов
		      String lls_name = c.getString (c.getColumnIndex("lls_name"));
		      Double lls_limit = c.getDouble (c.getColumnIndex("l_count"));
		      Integer lls_boolean = c.getInt (c.getColumnIndex("l_boolean"));

		      licenseLimits.add (lls_name, lls_limit, lls_boolean > 0);
		    } while (c.moveToNext());
		return licenseLimits;
	}
	
	/**
	 * Boolean values in params are stored as 1 or 0, so 1 reads as true; a missing name, a
	 * duplicate name or any error gives false.
	 */
	public Boolean getBooleanParam(String name)
	{
		String l_sql = "SELECT p_value_boolean FROM params WHERE p_name = ?";
		try (Cursor c = db.rawQuery(l_sql, new String[] {name}))
        {
			
			if (c.moveToFirst()) 
			{
				//если не одно значение - не годится
				if (c.getCount() != 1)
					return false;

		        try
		        {
		        	return (c.getInt(0) > 0) ? true : false;
		        }
		        catch (Exception e) {}
			}
        }
        catch (Exception e) {}
		return false;
	}
	
	/**
	 * Same lookup as getBooleanParam on p_value_double, falling back to 0.0.
	 */
	public Double getDoubleParam(String name)
	{
		String l_sql = "SELECT p_value_double FROM params WHERE p_name = ?";
		try (Cursor c = db.rawQuery(l_sql, new String[] {name}))
        {
			
			if (c.moveToFirst()) 
			{
				//если не одно значение - не годится
				if (c.getCount() != 1)
					return (double) 0;

		        try
		        {
		        	return c.getDouble(0);
		        }
		        catch (Exception e) {}
			}
        }
        catch (Exception e) {}
		return (double) 0;
	}
	
	/**
	 * Same lookup on p_value_integer, falling back to 0.
	 */
	public Integer getIntParam(String name)
	{
		String l_sql = "SELECT p_value_integer FROM params WHERE p_name = ?";
		try (Cursor c = db.rawQuery(l_sql, new String[] {name}))
        {
			
			if (c.moveToFirst()) 
			{
				//если не одно значение - не годится
				if (c.getCount() != 1)
					return 0;

		        try
		        {
		        	return c.getInt(0);
		        }
		        catch (Exception e) {}
			}
        }
        catch (Exception e) {}
		return 0;
	}
	
	/**
	 * Falls back to an empty string, but a stored NULL comes back from getString as null.
	 */
	public String getTextParam(String name) 
	{
		String l_sql = "SELECT p_value_text FROM params WHERE p_name = ?";
		try (Cursor c = db.rawQuery(l_sql, new String[] {name}))
        {
			
			if (c.moveToFirst()) 
			{
				//если не одно значение - не годится
				if (c.getCount() != 1)
					return "";

		        try
		        {
		        	return c.getString(0);
		        }
		        catch (Exception ex) {}
			}
        }
        catch (Exception e) {}
		return "";
	}

}
