/*
 * Shows the text of one help topic. The position that HelpFragment left in
 * FirstActivity.helpPosition is read, the field is cleared, and the h_text row whose h_id equals
 * that position is loaded. If no such row exists, the query throws, or more than one row matches,
 * a repeated error message is shown instead. Back, by button or key, returns to HelpFragment.
 */
package app.screens;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationStore;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

public class HelpInfoFragment extends Fragment implements FirstActivity.BackPressedListener {

    public View rootView;
    public TextView infoText;//вывод текста на экран
    public Button backButton;

    public CalibrationStore database;

    public HelpInfoFragment() {
    }

    // создание вью фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_info, container,false);

        infoText = rootView.findViewById(R.id.txt_helpInfo);
        // находим нужные вкладке Справка элементы View
        backButton = rootView.findViewById(R.id.btn_helpinfo_back);

        // The position is read once and then set back to null. Without a prior tap it is null, and
        // String.valueOf then gives the text "null" as the id.
        Integer mPosition = ((FirstActivity)getActivity()).helpPosition;
        ((FirstActivity)getActivity()).helpPosition = null;

        Context context = getContext();
        database=new CalibrationStore(context);
        int dataExists = database.countWhere("help", "h_id", String.valueOf(mPosition));
        String helpText = "Ошибка индекса помощи";
        {
            // Each of the seven rounds appends a newline and the whole current text, doubling it:
            // 1 copy becomes 2, 4 and so on up to 128 copies of the message.
            for(int i=0;i<7;i++)
                helpText += "\n"+helpText;
        }
        // The query runs only when countWhere finds at least one help row with this h_id.
        if (dataExists!=0) {
            try {
                Cursor cursor = CalibrationStore.db.rawQuery("SELECT h_text FROM help WHERE h_id = ?", new String[]{String.valueOf(mPosition)});
                if (cursor.moveToFirst()) {
                    // Text is taken only when exactly one row matches; otherwise the error message
                    // stays.
                    if (cursor.getCount() == 1) {
                        helpText = cursor.getString(0);
                    }
                }
                cursor.close();
            } catch (Exception e) {
            }
        }
        // Either the loaded text or the fallback message is set here, so the view is never left
        // empty.
        infoText.setText(helpText);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FirstActivity)getActivity()).replaceFragment(new HelpFragment());
            }
        });
        return rootView;
    }

    @Override
    public void onBackPressed() {
        ((FirstActivity) getActivity()).replaceFragment(new HelpFragment());
    }

}
