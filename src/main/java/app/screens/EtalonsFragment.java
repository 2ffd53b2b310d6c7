/*
 * Lists the stored etalons and lets the user toggle each one's enabled flag or delete it, then
 * leaves for settings or material selection. onCreateView takes a pending text from FirstActivity;
 * the value "FromMenu" makes done and back lead to SettingsFragment and makes the add flow pass
 * "FromEtalons" on. Etalon data lives in the static Calibration.etalons, which is loaded from
 * storage if it is null or empty. loadEtalons copies it into NamedFlag rows behind a fresh
 * adapter. Tapping a row opens a status dialog that toggles and saves a flag. The row's delete
 * button opens a confirm dialog handled by DeleteConfirmListener, which calls loadEtalons again.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import c.b.a.a.ViewUtils;
import app.calibration.Calibration;
import app.calibration2.NamedFlag;

import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

public class EtalonsFragment extends Fragment implements View.OnClickListener, FirstActivity.BackPressedListener
{
    public View rootView;
    public ListView listView;
    public Button doneButton;
    public Button addButton;
    /**
     * Row models in the same order as Calibration.etalons, so a list position is also an etalon
     * index; replaced on every loadEtalons call.
     */
    public ArrayList<NamedFlag> items;
    /**
     * Static, so it holds the adapter built most recently by any instance of this fragment.
     */
    public static EtalonAdapter adapter;

    /**
     * Shared by both dialogs; each dialog stores a new builder here before configuring it.
     */
    public AlertDialog.Builder dialogBuilder;

    /**
     * Decides where done and back lead: "FromMenu" goes to SettingsFragment, any other value, null
     * included, to SelectMaterialFragment.
     */
    public String source;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_etaloni, container, false);
        listView = rootView.findViewById(R.id.listview_etaloni);
        doneButton = rootView.findViewById(R.id.btn_etaloni_gotovo);
        addButton = rootView.findViewById(R.id.btn_etaloni_add);

        // Read first, because it decides the done button's label and the navigation targets set up
        // below.
        source = ((FirstActivity) getActivity()).takePendingText();

        // When a text was passed in, done is relabelled as back, pendingText is reset on
        // FirstActivity and the three progress views are hidden.
        if(source != null)
        {
            doneButton.setText(getContext().getResources().getString(R.string.back));
            ((FirstActivity) getActivity()).pendingText = null;

            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progressBar_QRMenu).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.LL_Progress).setVisibility(View.INVISIBLE);
        }

        // loadEtalons below reads Calibration.etalons.count, so the etalons must be in memory
        // before it runs.
        if(Calibration.etalons == null || Calibration.etalons.count == 0)
        {
            Calibration.loadEtalons(getContext());
        }



        loadEtalons();

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if("FromMenu".equals(source))
                    ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
                else
                    ((FirstActivity) getActivity()).replaceFragment(new SelectMaterialFragment());
            }
        });

        // Coming from the menu, the detector screen receives "FromEtalons" through pendingText;
        // otherwise pendingText is left untouched.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if("FromMenu".equals(source))
                    ((FirstActivity) getActivity()).pendingText = "FromEtalons";
                ((FirstActivity) getActivity()).replaceFragment(new HaveDetectorFragment());
            }
        });

        return rootView;
    }

    /**
     * Required by View.OnClickListener; the buttons and rows use their own listeners instead.
     */
    public void onClick(View v){}

    /**
     * Builds one NamedFlag per etalon from its formatted value and its flag, in index order, and
     * then sets a new adapter on the list. It needs listView bound and Calibration.etalons
     * non-null. With a count of 0 the list shows no rows.
     */
    public void loadEtalons()
    {
        items = new ArrayList<>();

        for(int i = 0; i < Calibration.etalons.count; i++)
            items.add(new NamedFlag(Calibration.etalons.formatValue(i), Calibration.etalons.getFlag(i)));

        adapter = new EtalonAdapter(items, getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Binds each NamedFlag to a row with a name, an enabled icon and a delete button, and routes
     * clicks back to the fragment's dialogs by row position.
     */
    public class EtalonAdapter extends ArrayAdapter<NamedFlag> implements View.OnClickListener
    {
        /**
         * Listeners are attached again on every call, because a recycled row can be bound to a
         * different position and the captured position must follow it.
         */
        public View getView(final int position, View view, ViewGroup parent)
        {
            NamedFlag item = getItem(position);
            final ViewHolder holder;

            // A new row is inflated once, and its child views are cached in a holder stored as the
            // view's tag for later reuse.
            if (view == null)
            {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.listview_item_etalon, parent, false);

                holder.nameView = view.findViewById(R.id.txt_item_etalon);
                holder.cancelButton = view.findViewById(R.id.btn_etalon_cancel);
                holder.iconView = view.findViewById(R.id.img_item_etalon);

                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();

            // The whole row and the name text both open the same info dialog for this position.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showEtalonDialog(position, holder.iconView);
                }
            });

            holder.nameView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showEtalonDialog(position, holder.iconView);
                }
            });

            holder.cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // If the position is not below the current count, e.g. position 3 with count
                    // 3, the click does nothing.
                    if(Calibration.etalons.count > position)
                    {
                        Context context = getActivity();

                        dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setTitle(context.getResources().getString(R.string.etalons_deleting));

                        // Confirming deletes the etalon at this position and reloads the list; the
                        // negative button's listener does nothing.
                        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.del), new DeleteConfirmListener(EtalonsFragment.this, context, position));

                        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.back), new CancelClickListener(EtalonsFragment.this));
                        // The prompt is followed by a space, the etalon's formatted value and a
                        // question mark.
                        dialogBuilder.setMessage(context.getResources().getString(R.string.etalon_del) + " " +
                                Calibration.etalons.formatValue(position) + "?");
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.show();
                    }
                }
            });

            holder.nameView.setText(item.name);
            // The icon is shown only for enabled etalons.
            holder.iconView.setVisibility(!item.enabled?View.INVISIBLE:View.VISIBLE);

            return view;
        }

        public void onClick(View v){}

        /**
         * ArrayAdapter keeps the fragment's items list, so getItem reads the same objects the
         * status dialog updates.
         */
        public EtalonAdapter(ArrayList<NamedFlag> list, Context context)
        {
            super(context, R.layout.listview_item_etalon, list);
        }

        public class ViewHolder
        {
            public TextView nameView;
            public Button cancelButton;
            public ImageView iconView;
        }
    }

    /**
     * Texts start with the inactive case and are swapped when the flag is set. The positive button
     * toggles the flag in Calibration.etalons, copies it into the row model, saves all etalons and
     * updates the passed icon directly, without building a new adapter. A position not below the
     * count shows nothing.
     */
    public void showEtalonDialog(final int position, final ImageView iconView)
    {
        if(Calibration.etalons.count > position)
        {
            final Context context = getActivity();
            String status;
            String positive;
            String toast;

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getResources().getString(R.string.etalons_info));

            status = context.getResources().getString(R.string.etalons_status_not_active);
            positive = context.getResources().getString(R.string.etalons_status_to_active);
            toast = context.getResources().getString(R.string.etalons_status_is_active);

            // A true flag means active: the status reads active, the button offers to deactivate
            // and the toast reports that.
            if(Calibration.etalons.flags.get(position))
            {
                status = context.getResources().getString(R.string.etalons_status_active);
                positive = context.getResources().getString(R.string.etalons_status_to_not_active);
                toast = context.getResources().getString(R.string.etalons_status_is_not_active);
            }

            // Copied into a final local so the anonymous listener can capture it.
            final String toastText = toast;
            dialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ViewUtils.showToast(context, toastText);

                    // The flag is read back after toggling, so the row model copies the stored
                    // value instead of inverting its own copy.
                    Calibration.etalons.toggleFlag(position);
                    items.get(position).enabled = Calibration.etalons.getFlag(position);

                    Calibration.saveEtalons(context);
                    // Only this row's icon changes; the adapter is not notified, so the other rows
                    // keep their current binding.
                    iconView.setVisibility(items.get(position).enabled?View.VISIBLE:View.INVISIBLE);
                }
            });

            dialogBuilder.setNegativeButton(context.getResources().getString(R.string.back), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which){}
            });

            // The thickness line is the stored value times configStore.currentValue(), e.g. a
            // stored 2 with a factor of 1000 shows their product, 2000. The unit comes from
            // currentName().
            dialogBuilder.setMessage(context.getResources().getString(R.string.status) + ": " + status + "\n" +
                    context.getResources().getString(R.string.tolschina) + ": " + Calibration.etalons.values.get(position) * Calibration.configStore.currentValue() + "\n" +
                    context.getResources().getString(R.string.ed_izmer) + ": " + Calibration.configStore.currentName() + "\n\n" +
                    context.getResources().getString(R.string.etalons_msg));
            dialogBuilder.setCancelable(true);
            dialogBuilder.show();
        }
    }

    /**
     * Leads to the same screen as the done button, chosen by source.
     */
    public void onBackPressed()
    {
        if("FromMenu".equals(source))
            ((FirstActivity) getActivity()).replaceFragment(new SettingsFragment());
        else
            ((FirstActivity) getActivity()).replaceFragment(new SelectMaterialFragment());
    }
}
