/*
 * Start screen with a shop link, a hidden phone list button and a button that leads to the
 * detector screen. On creation it shows a privacy consent dialog until the "privacy_policy"
 * parameter is stored as true. Declining that dialog ends the process. After that check, creation
 * switches to HaveDetectorFragment whenever the "HaveAnySensor" parameter exists, and the detector
 * button records that flag before going to the same screen. The phone list is loaded once and kept
 * in phoneList; a failed load is reported and retried on the next tap.
 */
package app.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationStore;
import app.calibration2.ModelCatalog;
import c.b.a.a.ViewUtils;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

/**
 * Стартовый экран: ссылка на магазин, согласие с политикой конфиденциальности
 * и переход к экрану детектора.
 */

public class StartFragment extends Fragment implements View.OnClickListener {

    public CalibrationStore database;
    public View rootView;
    public Button detectorButton, phonesButton, storesButton;
    public Dialog policyDialog;
    /**
     * Stays null until the first successful load; it is reset to null after a failed one.
     */
    public ModelCatalog phoneList;

    /**
     * Этот метод вызывается при запуске фрагмента
     *
     * @param inflater           - объект LayoutInflater используется для
     *                           раздувания любых видов
     * @param container          - Это необязательное родительское представление, к которому
     *                           Пользовательский интерффейс будет прикрепляться.
     * @param savedInstanceState -- Это необязательное сохраненное состояние экземпляра фрагмента.
     * @return Return - это View для пользовательского интерфейса, возвращаемого из основной части.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_first, container, false);
        storesButton = rootView.findViewById(R.id.btn_adresaMagazinov);
        phonesButton = rootView.findViewById(R.id.btn_spisokTelefonov);
        detectorButton = rootView.findViewById(R.id.btn_estDetektor);

        storesButton.setOnClickListener(this);
        phonesButton.setOnClickListener(this);
        detectorButton.setOnClickListener(this);

		// Hidden but still given its listener, so its layout space is kept.
		phonesButton.setVisibility(View.INVISIBLE);


        // показывает разрешение на использование данных
		database = new CalibrationStore((FirstActivity) getActivity());
		// Shows the consent dialog until the flag has been saved as true by the confirm button.
		Boolean showAgreement = !database.getBooleanParam("privacy_policy");
		if (showAgreement) {
			// Builds a new dialog only when none exists or the old one is not on screen, so the
			// same instance never gets a second dialog on top of a visible one.
			if (policyDialog == null || !policyDialog.isShowing()) {
				LayoutInflater policyInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View policyView = policyInflater.inflate(R.layout.dialog_agreement_policy, null);

				Button yesButton = policyView.findViewById(R.id.btn_confirm);
				Button noButton = policyView.findViewById(R.id.btn_exit);
				TextView policyLink = policyView.findViewById(R.id.url_agreement_policy);
				// Html.fromHtml turns the anchor into a link, and LinkMovementMethod makes it open
				// when tapped.
				policyLink.setText(Html.fromHtml("<a href=\"https://docs.example/document/d/privacy-policy/edit\">https://docs.example/document/d/p...</a>"));
				policyLink.setClickable(true);
				policyLink.setMovementMethod(LinkMovementMethod.getInstance());

				noButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						policyDialog.dismiss();
						// Declining ends the whole process, so no screen can be used without
						// consent.
						System.exit(0);
					}
				});
				yesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stores the parameter as true, so the next creation of this screen skips
						// the dialog.
						database.saveParam("privacy_policy", 0, "", true, 0.0);
						policyDialog.dismiss();
					}
				});

				policyDialog = new Dialog(getContext());
				policyDialog.setContentView(policyView);
				policyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				// Not cancelable, so Back or an outside tap cannot close it without a choice.
				policyDialog.setCancelable(false);
			}
			policyDialog.show();
		}


        // Only the presence of the parameter is checked here, not its stored value.
        Boolean haveAnySensor = database.hasParam("HaveAnySensor");
        // The replacement is requested after the consent dialog was shown, and this method still
        // returns its view.
        if (haveAnySensor) {
            ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
        }

        return rootView;
    }


    /**
     * Этот метод обрабатывает все нажания на экране
     *
     * @param v - View на котором произошло соьытие
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adresaMagazinov:
                // Opens the shop page through ACTION_VIEW in whatever app handles the link.
                Uri shop = Uri.parse("https://shop.example/product/thickness-gauge?from=apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, shop);
                startActivity(intent);
                break;
            case R.id.btn_spisokTelefonov:
                if (phoneList == null) {
                    phoneList = new ModelCatalog();
                    Boolean ok = phoneList.loadSupportedDevices();
                    // On failure the catalog is dropped, a toast with the error text is shown and
                    // the switch ends, so the next tap tries to load again.
                    if (!ok) {
                        phoneList = null;
                        ViewUtils.showToast(getContext(), getContext().getResources().getString(R.string.err_getting_data) + " (335)");
                        break;
                    }
                }
                ((FirstActivity) getActivity()).replaceFragment(new SupportedDevicesFragment(phoneList));
                break;
            case R.id.btn_estDetektor:
                // The flag is set before the screen change, so it is already stored when the
                // detector screen opens.
                database.setHaveAnySensor(true);
                ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
                break;
        }
    }
}
