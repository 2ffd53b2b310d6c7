/*
 * Shows the saved measurement records as a list and lets the user open, delete or rename each one.
 * onCreateView reloads every l_hist row into the shared SpectrumMonitor.currentLog lists. It binds
 * the labels list, held here as measurementNames, to a MeasurementAdapter kept in a static field.
 * Tapping a row opens a popup for that position; its buttons either start the edit activity with
 * the record's lh_id or raise confirmation dialogs whose listeners change the database and rebuild
 * the static adapter. Back, from the screen button or the system key, dismisses any popup and
 * returns to the main menu.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LogHistory;
import com.brasavel.android.FirstActivity;
import com.brasavel.android.IzmerenieEditActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

/*
 * Окно - Вкладка Мои измерения
 */
public class MeasurementListFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    public TextView emptyText;
    /**
     * Buttons of this screen and of the current popup; the popup ones are looked up again each
     * time showPopup builds a new popup.
     */
    public Button backButton, openButton, deleteButton, renameButton,
            hiddenButton, closeButton;

    public ListView listView;
    /**
     * Same list object as SpectrumMonitor.currentLog.labels at the time the view was created, so
     * changes made by index through currentLog show up here.
     */
    public ArrayList<String> measurementNames;

    /**
     * Static so the delete and rename listeners can replace it with a fresh adapter and set that
     * on listView.
     */
    public static MeasurementAdapter adapter;
    public PopupWindow popupWindow;
    /**
     * Shared by the delete and rename dialogs; each button tap creates a new builder.
     */
    public AlertDialog.Builder dialogBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_moi_izmereniya,
                container, false);

        listView = (ListView)rootView.findViewById(R.id.listview_izmereniya);
        backButton = (Button)rootView.findViewById(R.id.btn_izmereniya_back);
        emptyText = (TextView)rootView.findViewById(R.id.txt_izmereniya);

        //загружаем из бд список записей
        if (SpectrumMonitor.currentLog == null)
            SpectrumMonitor.loadDefaultLog(getContext());
        // The three lists are cleared and refilled from l_hist on every view creation. They stay
        // parallel: index i in ids, dates and labels always refers to the same row. ids holds
        // lh_id, dates holds lh_date and labels holds lh_name.
        LogHistory logHistory = SpectrumMonitor.currentLog;
        Context context = getContext();
        // Clearing first keeps rows from an earlier visit from being listed twice.
        logHistory.ids.clear();
        logHistory.dates.clear();
        logHistory.labels.clear();
        // SELECT * with no ORDER BY, so the list follows the order in which the database returns
        // rows; column positions are looked up by name once, before the loop.
        Cursor cursor = new CalibrationStore(context).queryCursor("SELECT * FROM l_hist");
        // moveToFirst returns false on an empty table, which skips the loop and leaves the three
        // lists empty.
        if (cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("lh_id");
            int dateIndex = cursor.getColumnIndex("lh_date");
            int nameIndex = cursor.getColumnIndex("lh_name");
            do {
                Long id = cursor.getLong(idIndex);
                String date = cursor.getString(dateIndex);
                String name = cursor.getString(nameIndex);
                logHistory.ids.add(id);
                logHistory.dates.add(date);
                logHistory.labels.add(name);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // With no rows the adapter is still bound but empty, and emptyText carries the message
        // instead.
        if (SpectrumMonitor.currentLog.ids.size() == 0)
            emptyText.setText(getContext().getResources().getString(R.string.err_measuring_save_list_is_empty));

        // The list is shared, not copied: measurementNames and currentLog.labels are one list,
        // which the delete and rename listeners change by index.
        measurementNames = SpectrumMonitor.currentLog.labels;
        adapter = new MeasurementAdapter(measurementNames, getActivity());
        listView.setAdapter(adapter);
        backButton.setOnClickListener(this);
        return rootView;
    }

    //показ всплывающего меню по нажатию на кнопку в списках
    public void showPopup(final int position) {
        String measurementName = measurementNames.get(position);

        Log.i("TAG", "hello");
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View popupView = layoutInflater.inflate(R.layout.popup, null);
        // A new PopupWindow and content view are built on every call. The listeners below capture
        // position, which indexes the currentLog lists.
        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //если окно уже открыто закрываем его
        if (popupWindow.isShowing()) {
            Toast.makeText(getActivity(),
                    "Popup has been reopened!", Toast.LENGTH_SHORT).show();
            popupWindow.dismiss();
        }

        // The buttons come from the popup's own content view, not from rootView.
        openButton = (Button)popupWindow.getContentView().findViewById(R.id.btn_popupOtkrit);
        hiddenButton = (Button)popupWindow.getContentView().findViewById(R.id.btn_popupPodelica);
        deleteButton = (Button)popupWindow.getContentView().findViewById(R.id.btn_popupUdalit);
        renameButton = (Button)popupWindow.getContentView().findViewById(R.id.btn_popupPereimenovat);
        closeButton = (Button)popupWindow.getContentView().findViewById(R.id.btn_popupNazad);

        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                FirstActivity act = (FirstActivity) getActivity();

                // The id is read when Open is tapped, at the index the popup was shown for.
                Long id = SpectrumMonitor.currentLog.ids.get(position);

                Intent intent = new Intent(act, IzmerenieEditActivity.class);
                // The record's lh_id goes to the editor as a Long extra, and the current activity
                // is finished before the editor starts.
                intent.putExtra("lh_id", id);
                act.finish();
                act.startActivity(intent);
            }
        });

        // The fifth popup button is hidden and gets no listener.
        hiddenButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();

                //диалоговое окно с подтверждением удаления записи
                dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(getContext().getResources()
                        .getString(R.string.del_measuring));

                dialogBuilder.setMessage(getContext().getResources().getString(R.string.del_realy) + "?");

                // The positive listener carries the position, so the delete applies to the row the
                // popup was opened for.
                dialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.del),
                        new DeleteMeasurementListener(MeasurementListFragment.this, position));

                dialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.cancel),
                        new CancelDeleteListener(MeasurementListFragment.this));
                // Cancelable lets the Back key close the dialog without deleting anything, just as
                // Cancel does.
                dialogBuilder.setCancelable(true);
                dialogBuilder.show();
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();

                //диалоговое окно с полем для ввода названия спектра
                final EditText editText = new EditText(getContext());
                // The field starts with the current name and the cursor at its end, so the user
                // can edit or add to it.
                editText.setText(SpectrumMonitor.currentLog.labels.get(position));
                editText.setSelection(editText.getText().length());

                dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(getContext().getResources().getString(R.string.rename_measuring));

                dialogBuilder.setMessage(getContext().getResources().getString(R.string.name_for_saving) + ":");
                dialogBuilder.setView(editText);
                // The positive button must be declared here for the dialog to create it, but this
                // listener does nothing; the real save handling is attached after show().
                dialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.save),
                        new SaveRenameListener(MeasurementListFragment.this));

                dialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.cancel),
                        new CancelRenameListener(MeasurementListFragment.this));

                dialogBuilder.setCancelable(true);
                // create() and show() come before getButton, which returns the button only once
                // the dialog is shown. The replacement listener does not auto-dismiss, so an empty
                // name leaves the dialog open.
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();

                //ставим слушатель наа кнопку сохранить,
                // чтобы отменить закрытие окна при некорректном вводе имени спектра
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new RenameConfirmListener(
                                MeasurementListFragment.this, editText, position, dialog));
            }
        });

        // The popup's back button only closes the popup; the list stays as it is.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        //настройка окна
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so the outside-touchable popup can be closed by a touch
        // outside it; it is centred over rootView.
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    //переход на главное меню
    public void goBack() {
        // The popup is closed first so it does not stay on screen over the menu fragment that
        // replaces this one.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();

        FirstActivity act = (FirstActivity) getActivity();
        Fragment frg = new MainMenuFragment();
        act.replaceFragment(frg);
    }

    //обработчик событий кнопки НАЗАД
    public void onBackPressed() {
        goBack();
    }

    //обработчик событий кнопки НАЗАД
    public void onClick(View v) {
        // Only the screen's back button is registered with this listener, so any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_izmereniya_back: {
                goBack();
                break;
            }
        }
    }

    /**
     * Binds each label to a row of listview_item_moi_izmereniya and makes both the whole row and
     * its text open the popup for that position.
     */
    public class MeasurementAdapter extends ArrayAdapter<String> {

        public MeasurementAdapter(ArrayList<String> measurementNames, Context context) {
            // ArrayAdapter works on the list passed in, the labels list, not on a copy.
            super(context, R.layout.listview_item_moi_izmereniya, measurementNames);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            String measurementName = getItem(position);

            ViewHolder viewHolder;
            // A new row view and ViewHolder are made only when no view is recycled; a recycled
            // view brings its holder back through its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.listview_item_moi_izmereniya, parent, false);
                viewHolder.titleView = (TextView)convertView.findViewById(R.id.textView_izmeneniya);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Listeners are set again on every call because a recycled row may now stand for a
            // different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopup(position);
                }
            });

            // The text view gets its own listener too, so a tap on the text also opens the popup.
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopup(position);
                }
            });
            viewHolder.titleView.setText(measurementName);
            return convertView;
        }

        /**
         * Caches the row's title view so findViewById runs once per inflated row.
         */
        public class ViewHolder {
            public TextView titleView;
        }
    }
}
