/*
 * Shows the help topics as a list. onCreateView reads every row of the help table through
 * CalibrationStore, wraps each h_menu value in a NameHolder and binds the list to HelpAdapter.
 * Tapping a row or its label stores the row position in FirstActivity.helpPosition and swaps in
 * HelpInfoFragment, which reads that field. The back button and the system back key both return to
 * MainMenuFragment.
 */
package app.screens;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calibration.CalibrationStore;
import app.calibration2.NameHolder;
import c.b.a.a.ViewUtils;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

public class HelpFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener {

    public View rootView;
    public HelpAdapter currentAdapter;
    public ListView listView;
    public Button backButton;
    public ArrayList<NameHolder> items;
    public CalibrationStore database;

    public HelpFragment() {
    }

    /**
     * Adapter over the NameHolder list; each row shows only the holder's title in the
     * listview_item_help layout.
     */
    public class HelpAdapter extends ArrayAdapter<NameHolder> implements View.OnClickListener{

        public Context context;

        public HelpAdapter(ArrayList<NameHolder> data, Context context) {
            super(context, R.layout.listview_item_help, data);
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            Object object = getItem(position);
            NameHolder dataModel = (NameHolder) object;
            switch (view.getId())
            {
                default:
                    ViewUtils.showToast(context, String.valueOf(view.getId()));
            }
        }

        /**
         * Caches the label view so that recycled rows skip findViewById.
         */
        public class HelpViewHolder {
            public TextView label;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final NameHolder dataModel = getItem(position);
            HelpViewHolder viewHolder;
            // A row is inflated only when no recycled view is passed in, and the holder is stored
            // as the row's tag so later binds can reuse it.
            if (convertView == null) {
                viewHolder = new HelpViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listview_item_help, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.txt_item_help);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HelpViewHolder) convertView.getTag();
            }
            // Listeners are set again on every bind because a recycled row may have shown another
            // position before. The list position becomes the help id: tapping the third row stores
            // 2, and HelpInfoFragment then looks up h_id 2.
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((FirstActivity)getActivity()).helpPosition = position;
                    ((FirstActivity)getActivity()).replaceFragment(new HelpInfoFragment());
                }
            });
            // The label gets the same handler as the row, so a tap on the text itself also opens
            // the topic.
            viewHolder.label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FirstActivity)getActivity()).helpPosition = position;
                    ((FirstActivity)getActivity()).replaceFragment(new HelpInfoFragment());
                }
            });
            viewHolder.label.setText(dataModel.title);
            return convertView;
        }
    }

    // создание вью фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, container,false);

        // находим нужные вкладке Справка элементы View
        Context context = getContext();
        listView = (ListView) rootView.findViewById(R.id.listview_help);
        backButton = (Button) rootView.findViewById(R.id.btn_help_back);

        items = new ArrayList<>();

        // A new CalibrationStore is built each time the view is created, before queryCursor is
        // used.
        database=new CalibrationStore(context);
        Cursor cursor = database.queryCursor("SELECT * FROM help");
        // Rows are added in cursor order, and that order decides the position passed on to
        // HelpInfoFragment. An empty table leaves the list empty and shows the read-error toast
        // with the suffix 25.
        if (cursor.moveToFirst()) {
            // The column index is looked up once, before the loop, since it is the same for every
            // row.
            int menuIndex = cursor.getColumnIndex("h_menu");
            do {
                items.add(new NameHolder(cursor.getString(menuIndex)));
            } while (cursor.moveToNext());
        } else {
            ViewUtils.showToast(context, context.getResources().getString(R.string.err_reading_help)+" - 25");
        }
        // The cursor is closed on both branches, whether or not any rows were read.
        cursor.close();
        // getActivity is the adapter's context, so the fragment must be attached when its view is
        // created.
        currentAdapter = new HelpAdapter(items, getActivity());
        listView.setAdapter(currentAdapter);
        backButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Called by FirstActivity through BackPressedListener and does the same as the back button.
     */
    @Override
    public void onBackPressed() {
            ((FirstActivity) getActivity()).replaceFragment(new MainMenuFragment());
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; other ids match no case and do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_help_back:
                ((FirstActivity)getActivity()).replaceFragment(new MainMenuFragment());
                break;
        }
    }
}
