/*
 * Hosts the app's first screens and prepares shared state at start. It locks portrait, builds the
 * fixed list of fourteen body-part readings in SpectrumMonitor, opens the calibration database
 * into Calibration, loads units of measure from the ed_izmer table into Calibration.configStore
 * and reads license data. The stored StartW parameter then picks what opens first: the measurement
 * activity, the settings screen, or a start or measurement-list fragment. Fragments are swapped
 * through replaceFragment into one container. The back key goes to the first fragment that
 * implements BackPressedListener.
 */
package com.brasavel.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import c.b.a.a.ViewUtils;
import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration.SpectrumMonitor;
import app.calibration.VersionInfo;
import app.calibration2.Reading;
import app.calibration2.ValueSeries;
import app.screens.MeasurementListFragment;
import app.screens.SettingsFragment;
import app.screens.StartFragment;

import com.brasavel.android.Data.Storage;
import com.brasavel.android.Fragments.IzmerenieActivity;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends AppCompatActivity {

    /**
     * Public so other screens can leave a text here; takePendingText hands it out and clears it.
     */
    public String pendingText;
    /**
     * Implemented by fragments that want the back key instead of the activity's default handling.
     */
    public interface BackPressedListener {
        void onBackPressed();
    }

    /**
     * Returns the stored text and resets the field to null, so each value is delivered once; a
     * second call right after returns null.
     */
    public String takePendingText() {
        String text = pendingText;
        pendingText = null;
        return text;
    }

    @Override
    public void onBackPressed() {
        BackPressedListener currentFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only the first fragment in list order that implements BackPressedListener gets the
        // event. With none, the activity's default back runs.
        for (Fragment fragment : fragments) {
            if (fragment instanceof BackPressedListener) {
                currentFragment = (BackPressedListener) fragment;
                break;
            }
        }
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public Integer helpPosition;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // Orientation is fixed to portrait on every create, which is why the lint check above is
        // suppressed.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PermissionHelper.refreshGranted(FirstActivity.this);

        SpectrumMonitor.loadDefaultLog(FirstActivity.this);

        // A new list is made on each create, so a recreated activity does not append a second set
        // of entries. Each Reading's first argument equals its position, 0 to 13, so
        // readings.get(n) returns the entry whose id is n; 13 is the custom element.
        SpectrumMonitor.readings = new ArrayList<>();
        SpectrumMonitor.readings.add(new Reading(0,R.drawable.ic_b_front_right_krilo,R.drawable.ic_w_front_right_krilo,R.drawable.ic_side_front_right_krilo,FirstActivity.this.getResources().getString(R.string.front_right_krilo)));
        SpectrumMonitor.readings.add(new Reading(1,R.drawable.ic_b_front_right_door,R.drawable.ic_w_front_right_door,R.drawable.ic_side_front_right_door,FirstActivity.this.getResources().getString(R.string.front_right_door)));
        SpectrumMonitor.readings.add(new Reading(2,R.drawable.ic_b_back_right_door,R.drawable.ic_w_back_right_door,R.drawable.ic_side_back_right_door,FirstActivity.this.getResources().getString(R.string.back_right_door)));
        SpectrumMonitor.readings.add(new Reading(3,R.drawable.ic_b_back_right_krilo,R.drawable.ic_w_back_right_krilo,R.drawable.ic_side_back_right_krilo,FirstActivity.this.getResources().getString(R.string.back_right_krilo)));
        SpectrumMonitor.readings.add(new Reading(4,R.drawable.ic_b_front_left_krilo,R.drawable.ic_w_front_left_krilo,R.drawable.ic_side_front_left_krilo,FirstActivity.this.getResources().getString(R.string.front_left_krilo)));
        SpectrumMonitor.readings.add(new Reading(5,R.drawable.ic_b_front_left_door,R.drawable.ic_w_front_left_door,R.drawable.ic_side_front_left_door,FirstActivity.this.getResources().getString(R.string.front_left_door)));
        SpectrumMonitor.readings.add(new Reading(6,R.drawable.ic_b_back_left_door,R.drawable.ic_w_back_left_door,R.drawable.ic_side_back_left_door,FirstActivity.this.getResources().getString(R.string.back_left_door)));
        SpectrumMonitor.readings.add(new Reading(7,R.drawable.ic_b_back_left_krilo,R.drawable.ic_w_back_left_krilo,R.drawable.ic_side_back_left_krilo,FirstActivity.this.getResources().getString(R.string.back_left_krilo)));
        SpectrumMonitor.readings.add(new Reading(8,R.drawable.ic_b_front_bamper,R.drawable.ic_w_front_bamper,R.drawable.ic_front_bamper,FirstActivity.this.getResources().getString(R.string.front_bamper)));
        SpectrumMonitor.readings.add(new Reading(9,R.drawable.ic_b_back_bamper,R.drawable.ic_w_back_bamper,R.drawable.ic_back_bamper,FirstActivity.this.getResources().getString(R.string.back_bamper)));
        SpectrumMonitor.readings.add(new Reading(10,R.drawable.ic_b_bagazhnik,R.drawable.ic_w_bagazhnik,R.drawable.ic_bagazhnik,FirstActivity.this.getResources().getString(R.string.bagazhnik)));
        SpectrumMonitor.readings.add(new Reading(11,R.drawable.ic_b_kapot,R.drawable.ic_w_kapot,R.drawable.ic_kapot,FirstActivity.this.getResources().getString(R.string.kapot)));
        SpectrumMonitor.readings.add(new Reading(12,R.drawable.ic_b_krisha,R.drawable.ic_w_krisha,R.drawable.ic_front_krisha,FirstActivity.this.getResources().getString(R.string.krisha)));
        SpectrumMonitor.readings.add(new Reading(13,R.drawable.ic_b_custom_element,R.drawable.ic_w_custom_element,R.drawable.ic_w_custom_element,FirstActivity.this.getResources().getString(R.string.custom_element)));

        Storage.SaveMe();

        VersionInfo.init(FirstActivity.this);

        // The database must be assigned before the query below, which goes through
        // Calibration.database.
        Calibration.database = new CalibrationStore(FirstActivity.this);
        // Запрашиваем единицы измерения
        String ed_izmer_req = "SELECT * FROM ed_izmer";
        Cursor cursor = Calibration.database.queryCursor(ed_izmer_req);
        Calibration.configStore = new ValueSeries();
        // moveToFirst is false when ed_izmer has no rows. In that case a toast with code 002 is
        // shown, configStore stays empty and the stored unit index is not read.
        if (cursor.moveToFirst()) {

            // Column indexes are looked up once and reused for every row of the do-while loop.
            int idColIndex = cursor.getColumnIndex("ei_id");
            int nameColIndex = cursor.getColumnIndex("ei_name");
            int KColIndex = cursor.getColumnIndex("ei_k");

            do {
                Calibration.configStore.add(cursor.getInt(idColIndex), cursor.getString(nameColIndex), cursor.getDouble(KColIndex));
            } while (cursor.moveToNext());

            // The selected unit is restored from the stored EdIzmer parameter only when at least
            // one unit was read.
            Calibration.configStore.index = Calibration.database.getIntParam("EdIzmer");
        } else {
            ViewUtils.showToast(FirstActivity.this, getResources().getString(R.string.err_reading_ed_izmer) + " - 002");
        }
        // Closed in both branches, after the rows have been copied into configStore.
        cursor.close();

        // Guarantees at least one unit: with an empty table the list holds only id -1, name Def,
        // factor 1.0, so configStore is never empty after onCreate.
        if (Calibration.configStore.count == 0) Calibration.configStore.add(-1, "Def", 1.0);

        // Считываем данные лицензии
        PermissionHelper.licenseStore.load(this);

        // осталось выбрать фрагмент для загрузки
        CalibrationStore database = new CalibrationStore(this);
        // StartW is read through a second CalibrationStore instance; its text selects the branch
        // below.
        final String startW = database.getTextParam("StartW");

        switch (startW) {
            case "meas": {
                // StartW is saved with empty text, so the next launch takes the default branch. A
                // "meas" start now means the next start opens StartFragment or the measurement
                // list.
                database.saveParam("StartW", 0, "", Boolean.FALSE, 0.0);
                final Intent intent = new Intent(FirstActivity.this, IzmerenieActivity.class);
                // finish() only schedules closing, so startActivity on the next line still runs
                // and the measurement activity takes this one's place.
                finish();
                startActivity(intent);
                break;
            }
            // setup clears StartW and then falls through into calibr. calibr leaves StartW
            // unchanged, so the settings screen opens again on the next launch too.
            case "setup":
                database.saveParam("StartW", 0, "", Boolean.FALSE, 0.0);
                // "setup" also opens the settings screen
            case "calibr": {
                Fragment setupFragment = new SettingsFragment();
                replaceFragment(setupFragment);
                break;
            }
            default: {
                Fragment fragment;
                final Intent callingIntent = getIntent();
                // The fromIzmerenieEdit extra is set by IzmerenieEditActivity.openFirstActivity,
                // so leaving a record's screen lands on the measurement list rather than the start
                // screen.
                if (callingIntent.getBooleanExtra("fromIzmerenieEdit", false)) {
                    fragment = new MeasurementListFragment();
                } else {
                    fragment = new StartFragment();
                }
                replaceFragment(fragment);
                break;
            }
        }
    }

    /**
     * Replaces the content of fragment_containerFirst with fade animations.
     */
    public void replaceFragment(Fragment fragment){
        // commit() schedules the transaction rather than running it at once; the fragment already
        // in the container is removed when it runs.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.fragment_containerFirst, fragment)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass, which passes results on to this activity's fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void restartApp() {
        Context context = FirstActivity.this.getBaseContext();
        // The launcher intent of this same package is used, so the app's entry activity starts
        // again; this activity then finishes.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        FirstActivity.this.startActivity(mStartActivity);
        FirstActivity.this.finish();
    }
}
