/*
 * Holds the app's start until all runtime permissions are granted, then brings the local SQLite
 * schema in line with a set of wanted CREATE statements and seeds default rows before moving to
 * FirstActivity. onCreate refreshes the permission flags kept by PermissionHelper. It then either
 * runs initDatabase at once or asks for the missing permissions. onRequestPermissionsResult
 * records new grants and runs initDatabase once every flag is set, or asks again. initDatabase
 * creates missing tables, drops and recreates tables whose stored CREATE text differs, inserts
 * seed rows, then starts the next screen and finishes this one.
 */
package com.brasavel.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration2.JsonMap;

import c.b.a.a.ViewUtils;

import java.util.ArrayList;

public class PermissionsActivity extends AppCompatActivity {

	//region veriables
	public CalibrationStore database;
	public Boolean checked = false;
	//endregion

	public PermissionsActivity() {
		// handler bound to the main looper, not kept
		new Handler();
	}

	//region init app

	//region init database

	public void initDatabase() {
		
		// connect to database
		database = new CalibrationStore(this);
		
		// Table name to the CREATE text SQLite holds for it, read from sqlite_master below. It is
		// filled before any table is created here, so it reflects the database as found.
		JsonMap et = new JsonMap();
		// Table name to the wanted CREATE text; values are Strings, cast back when run or
		// compared.
		JsonMap ct;
		{
			JsonMap sql = new JsonMap();
			Boolean createIfNotExists = true;
			Boolean dropIfExists = false;

			// The key must equal the table name inside the CREATE text, because keys are matched
			// against sqlite_master names and used in DROP TABLE.
			sql.putChecked(""
					+ "license"
					, "CREATE TABLE license(" +
							"qrcode text primary key, " + // id
							"name text, " +
							"active boolean" + // active boolean
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "l_data"
					, "CREATE TABLE l_data(" +
							"qrcode text, " + // id
							"lls_name text, " + // name
							"l_count double, " + // count
							"l_boolean boolean" + // boolean
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "osnov"
					, "CREATE TABLE osnov(" +
							"o_id integer primary key, " + // id
							"o_name string, " + // name
							"o_sh_name string, " + // short name
							"mag integer, " + // magnetic
							"active boolean" + // active boolean
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "etalons"
					, "CREATE TABLE etalons(" +
							"e_id integer primary key, " + // id
							"nomber integer, " + // number
							"qrcode string, " + // qrcode
							"micron double, " + // mic
							"active boolean" +// active boolean
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "fl"
					, "CREATE TABLE fl(" +
							"fl_id integer primary key, " + // id
							"fl_f double, " + // f fl
							"fl_a double, " + // A fl
							"fl_c double, " + // C fl
							"fl_zc double, " + // Zc fl
							"fl_tk double, " +
							"fl_tb double" +
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "calibr"
					, "CREATE TABLE calibr(" +
							"micron integer, " + // mic
							"fl_f integer, " + // fl
							"o_id integer, " + // osnov
							"nops double, " + // nops
							"primary key(micron, fl_f, o_id)" + // primary key
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "params"
					, "CREATE TABLE params(" +
							"p_name text primary key, " + // par name
							"p_value_integer integer, " + // value int
							"p_value_text text, " + // value txt
							"p_value_boolean boolean, " + // value boolean
							"p_value_double double" + // value double
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "ed_izmer"
					, "CREATE TABLE ed_izmer(" +
							"ei_id integer primary key, " + // id
							"ei_name text, " + // name
							"ei_k double" + // k
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "help"
					, "CREATE TABLE help(" +
							"h_id integer primary key, " + // id
							"h_menu text, " + // name
							"h_text text" + // text
							")"
					, createIfNotExists
					, dropIfExists);


			sql.putChecked(""
					+ "l_hist"
					, "CREATE TABLE l_hist(" +
							"lh_id integer primary key, " + // id
							"lh_date date, " + // date
							"lh_name text, " + // name
							"lh_comment text not null default ''" + // comment
							")"
					, createIfNotExists
					, dropIfExists);

			sql.putChecked(""
					+ "m_hist"
					, "CREATE TABLE m_hist(" +
							"mh_id integer primary key, " + // id
							"lh_id integer, " + // l_hist id key
							"mh_time string, " + // time
							"mh_density double, " + // density
							"mh_osnov String, " + // osnov
							"min double, " + // min
							"max double, " + // max
							"termalData String, " +
							"h_text text, " + // text
							"img integer" + // images
							")"
					, createIfNotExists
					, dropIfExists);
			ct = sql;
		}
		{
			// sqlite_master keeps each table's CREATE text as it was run, so the texts compared
			// below are the literal strings from earlier runs.
			Cursor cursor = database.db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' ORDER BY name", null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					
					et.put(cursor.getString(cursor.getColumnIndex("name")),
							cursor.getString(cursor.getColumnIndex("sql")));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		ArrayList<String> ctKeys = ct.getKeys();
		ArrayList<String> etKeys = et.getKeys();

		// add not exists
		{
			ArrayList<ArrayList<String>> ctetFilter = new ArrayList<>();
			ctetFilter.add(ViewUtils.filterStrings(ctKeys, etKeys, true));
			ctetFilter.add(ViewUtils.filterStrings(etKeys, ctKeys, true));

			// create not exists tables
			for (String key : ctetFilter.get(0)) {
				// et is not refreshed after these creations, so the comparison below works from
				// the tables as they were before.
				database.db.execSQL((String) ct.get(key));
			}
		}
		{
			ctKeys = ct.getKeys();
			etKeys = et.getKeys();

			// check if table has changed remove and add new sql
			ArrayList<ArrayList<String>> ctetFilter = new ArrayList<>();
			ctetFilter.add(ViewUtils.filterStrings(ctKeys, etKeys, false));
			ctetFilter.add(ViewUtils.filterStrings(etKeys, ctKeys, false));

			for (String key : ctetFilter.get(1)) {
				// Any difference in the text, even one space, counts as a change: the table is
				// dropped with all its rows and recreated empty. For example, adding a column to
				// the help statement rebuilds help, and the seed inserts below put rows 0 and 1
				// back. A table with no seeds, such as m_hist, stays empty.
				if (!((String)ct.get(key)).equals(et.get(key))) {
					database.db.execSQL("DROP TABLE IF EXISTS " + key);
					database.db.execSQL((String) ct.get(key));
				}
			}
		}

		//region init database start value

			// fill
			try {
				// Each seed runs in its own try, so a failure skips only that row. On later starts
				// an existing row clashes with its primary key, the insert throws, and the stored
				// row is kept unchanged.
				database.db.execSQL(""
						+ "INSERT INTO ed_izmer (ei_id, ei_name, ei_k) VALUES (0, 'мкм', 1)"); }
			catch (Exception e) {  }
			
			try  {
				database.db.execSQL(""
						+ "INSERT INTO ed_izmer (ei_id, ei_name, ei_k) VALUES (1, 'мм', 0.001)"); }
			catch (Exception e) {  }
			
			try  {
				// Deleting this name first frees id 2 when the row holding it has that name;
				// otherwise the id-2 insert would clash and be skipped, leaving the old row.
				database.db.execSQL(""
						+ "DELETE FROM ed_izmer WHERE ei_name = 'дюйм'"); }
			catch (Exception e) {  }
			
			try  {
				database.db.execSQL(""
						+ "INSERT INTO ed_izmer (ei_id, ei_name, ei_k) VALUES (2, 'мил', 0.039370078740157)"); }
			catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO osnov (o_id, o_name, o_sh_name, mag, active) VALUES (0, 'Железо', 'Fe', 1, 1)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO osnov (o_id, o_name, o_sh_name, mag, active) VALUES (1, 'Алюминий', 'Al', -1, 1)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO help (h_id, h_menu, h_text) VALUES (0, 'Инструкция', 'Пользуйтесь аккуратно!\n" +
					"И без <b>палева</b>!')"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO help (h_id, h_menu, h_text) VALUES (1, 'Частые вопросы', 'Сколько можно?\n" +
					"     Сколько нужно!\n" +
					"А надо?\n" +
					"     Канэшна!')"); }
		catch (Exception e) {  }
		// Keyed by p_name, so each setting is inserted once and a value stored later is never
		// overwritten here.
		try  {
			database.db.execSQL(""
					+ "INSERT INTO params (p_name, p_value_integer, p_value_text, p_value_boolean, p_value_double) VALUES ('LogFieldsIcon', 0, '', 1, 0)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO params (p_name, p_value_integer, p_value_text, p_value_boolean, p_value_double) VALUES ('LogFieldsTime', 0, '', 1, 0)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO params (p_name, p_value_integer, p_value_text, p_value_boolean, p_value_double) VALUES ('LogFieldsThickness', 0, '', 1, 0)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO params (p_name, p_value_integer, p_value_text, p_value_boolean, p_value_double) VALUES ('LogFieldsName', 0, '', 1, 0)"); }
		catch (Exception e) {  }
		try  {
			database.db.execSQL(""
					+ "INSERT INTO params (p_name, p_value_integer, p_value_text, p_value_boolean, p_value_double) VALUES ('LogFieldsOsnov', 0, '', 1, 0)"); }
		catch (Exception e) {  }
		//endregion

		startActivity(new Intent(this, FirstActivity.class));
		// Finishing right after the start keeps this screen off the back stack, so Back from
		// FirstActivity does not return here.
		finish();
	}

	//endregion

	//endregion

	//region form init

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
		{
			TextView txt_permission1 = (TextView) findViewById(R.id.txt_permissionMicrophone);
			TextView txt_permission2 = (TextView) findViewById(R.id.txt_permissionSet);
			TextView txt_permission3 = (TextView) findViewById(R.id.txt_permissionInternet);
			TextView txt_permission4 = (TextView) findViewById(R.id.txt_permissionCamera);
			TextView txt_permission5 = (TextView) findViewById(R.id.txt_permissionPhone);
			TextView txt_permission6 = (TextView) findViewById(R.id.txt_permissionAccaunt);
			TextView txt_permission7 = (TextView) findViewById(R.id.txt_permissionVibrosignal);
		}

		// set portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// check permissions
		PermissionHelper.refreshGranted(this);
		// refreshGranted must run first so allGranted reads current flags. When a permission is
		// missing, the answer arrives in onRequestPermissionsResult.
		if (PermissionHelper.allGranted())
			initDatabase();
		else
			PermissionHelper.requestPermissions(this);

	}

	//endregion

	//region event listeners

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An interrupted request returns empty arrays; then nothing is checked or asked again, and
		// the screen waits.
		if (permissions.length > 0) {
			try {
				// Each flag matches requiredPermissions at the same index and is only ever set to
				// 1 here, so a grant seen once stays recorded.
				for (int idx=0; idx < PermissionHelper.permissionGranted.length; idx++)
					if (ContextCompat.checkSelfPermission(
							this,
							PermissionHelper.requiredPermissions[idx])
							== PackageManager.PERMISSION_GRANTED)
						PermissionHelper.permissionGranted[idx] = 1;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// A permission denied for good (don't ask again) comes back denied at once, with no
			// prompt: the request is made again only while the system still prompts for one.
			if (PermissionHelper.allGranted())
				initDatabase();
			else for (String permission : permissions)
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					PermissionHelper.requestPermissions(this);
					break;
				}
		}
	}

	//endregion

}
