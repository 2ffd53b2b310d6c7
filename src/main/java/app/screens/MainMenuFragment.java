/*
 * Main menu screen: it inflates six buttons, routes every tap through one click handler, and turns
 * Back presses into a double-press exit. The measuring button replaces the whole activity with a
 * new one. The next four buttons each build a fragment and hand it to the host FirstActivity
 * through replaceFragment. The supported-devices list is loaded once and cached in phoneList for
 * later taps. Exit and Back share confirmExit, whose timing is kept in a static field.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibration2.ModelCatalog;
import c.b.a.a.ViewUtils;
import com.brasavel.android.FirstActivity;
import com.brasavel.android.Fragments.IzmerenieActivity;
import com.brasavel.android.R;

/*
 * Главное окно
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    public Button measurementsButton, moiIzmereniyaButton, settingsButton,
            phoneListButton, helpButton, exitButton;

    public ModelCatalog phoneList;
    /**
     * Time in milliseconds of the last press that showed the exit hint; being static, it is shared
     * by every instance of this fragment and starts at 0.
     */
    public static long lastBackPressTime;
    public Toast exitToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        measurementsButton = (Button)rootView.findViewById(R.id.btn_izmerenie);
        moiIzmereniyaButton = (Button)rootView.findViewById(R.id.btn_moiIzmereniya);
        settingsButton = (Button)rootView.findViewById(R.id.btn_nastroyki);
        phoneListButton = (Button)rootView.findViewById(R.id.btn_spisokTelefonov);
        helpButton = (Button)rootView.findViewById(R.id.btn_help);
        exitButton = (Button)rootView.findViewById(R.id.btn_vixod);

        //установка на кнопки слушателей
        measurementsButton.setOnClickListener(this);
        moiIzmereniyaButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        phoneListButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // The devices button is wired like the others but hidden; INVISIBLE keeps its slot in the
        // layout.
        phoneListButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    public void onClick(View v) {
        FirstActivity act;
        Fragment frg;
        switch (v.getId()) {
            case R.id.btn_izmerenie: {
                act = (FirstActivity) getActivity();
                Intent intent = new Intent(act, IzmerenieActivity.class);
                // The current activity is finished before the new one starts, so it leaves the
                // back stack; the method returns early because no fragment swap is needed.
                act.finish();
                act.startActivity(intent);
                return;
            }
            case R.id.btn_moiIzmereniya: {
                act = (FirstActivity) getActivity();
                frg = new MeasurementListFragment();
                break;
            }
            case R.id.btn_nastroyki: {
                act = (FirstActivity) getActivity();
                frg = new SettingsFragment();
                break;
            }
            case R.id.btn_spisokTelefonov: {
                // phoneList is filled lazily and reused. If loading fails it is reset to null so
                // the next tap tries again, and no fragment is opened.
                if (phoneList == null) {
                    phoneList = new ModelCatalog();

                    //загрузка списка устройств, которые поддерживает программа
                    if (!phoneList.loadSupportedDevices()) {
                        phoneList = null;
                        ViewUtils.showToast(getContext(), getContext().getResources().getString(R.string.err_getting_data)
                                + " (335)");
                        return;
                    }
                }

                act = (FirstActivity) getActivity();
                frg = new SupportedDevicesFragment(phoneList);
                break;
            }
            case R.id.btn_help: {
                act = (FirstActivity) getActivity();
                frg = new HelpFragment();
                break;
            }
            case R.id.btn_vixod: {
                confirmExit();
                return;
            }
            default:
                return;
        }
        // Reached only through the cases that break, and each of them has set both act and frg.
        act.replaceFragment(frg);
    }

    @Override
    public void onBackPressed() {
        //обработчик событий кнопки НАЗАД
        confirmExit();
    }

    //показывает тост - предлагает нажать НАЗАД еще раз для выхода
    public void confirmExit() {
        // A second press within 2000 ms of the previous hint exits. Example: hint shown at
        // t=10000, a press at 11500 gives 12000 > 11500 and exits; a press at 12500 fails the
        // test, shows the hint again and moves the window's end to 14500.
        if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
            //повторное нажатие НАЗАД - выходим из программы
            //закрываем тост или он будет висеть еще какое-то время, когда уже программа закрылась
            if (exitToast != null) exitToast.cancel();
            System.exit(0);
            return;
        }

        // The toast is kept in exitToast so the exit branch can cancel it.
        exitToast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.click_again_to_exit),
                Toast.LENGTH_SHORT);
        exitToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        exitToast.show();
        // Recorded after the hint is shown, so each press outside the window starts a new 2-second
        // window.
        lastBackPressTime = System.currentTimeMillis();
    }
}
