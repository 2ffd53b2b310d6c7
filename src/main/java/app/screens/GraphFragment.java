/*
 * Draws a horizontal bar chart of density readings. loadGraph picks the unsaved or saved log in
 * SpectrumMonitor.currentLog, takes its groups from groupByCarElement and its maximum density,
 * labels the scale with the maximum and half of it, and sets a BarAdapter. Each group becomes one
 * RecyclerView item with an icon and one bar per track index, and each bar is sized from the
 * track's density relative to the maximum. clearGraph empties the shared group list and refreshes
 * the view. Binding reads currentLog.unsaved again, so it has to match the flag that was set when
 * the groups were built.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calibration.SpectrumMonitor;
import app.calibration2.IndexedList;
import app.calibration2.TrackInfo;

import com.brasavel.android.R;

import java.util.ArrayList;

/**
 * Shows the current log as a list of bar groups, taken from the unsaved or the saved log
 * according to the log's unsaved flag.
 */
public class GraphFragment extends Fragment implements View.OnClickListener
{

    public View rootView;
    public RecyclerView recyclerView;
    public TextView maxValueView;
    public TextView halfValueView;
    public BarAdapter adapter;

    /**
     * Maximum density of the chosen log, used for the scale labels and for sizing the bars in
     * onBindViewHolder.
     */
    public Double maxValue;

    public ArrayList<IndexedList> data;

    /**
     * data keeps the very list object groupByCarElement returns, and clearGraph later empties that
     * same object.
     */
    public void loadGraph()
    {
        if(SpectrumMonitor.currentLog.unsaved)
        {
            data = SpectrumMonitor.currentLog.unsavedLog.groupByCarElement();
            maxValue = SpectrumMonitor.currentLog.unsavedLog.getMaxDensity();
        }
        else
        {
            data = SpectrumMonitor.currentLog.savedLog.groupByCarElement();
            maxValue = SpectrumMonitor.currentLog.savedLog.getMaxDensity();
        }

        // Labels round to the nearest whole number: a maximum of 87.6 shows 88, and its half,
        // 43.8, shows 44.
        maxValueView.setText(String.valueOf(Math.round(maxValue)));
        halfValueView.setText(String.valueOf(Math.round(maxValue/2)));

        // Horizontal layout, so the groups run left to right.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new BarAdapter(getContext(), data);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing before a graph has been loaded. Otherwise it creates an adapter if none exists
     * and empties data, which is the same list the adapter holds. It then clears the labels and
     * reattaches the adapter so the chart shows zero items.
     */
    public void clearGraph()
    {
        if (data != null)
        {
            if (adapter == null)
            {
                adapter = new BarAdapter(getContext(), data);
            }
            data.clear();
            maxValueView.setText("");
            halfValueView.setText("");
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The views are bound before loadGraph, because loadGraph writes to the labels and to the
     * recycler view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_grafik, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView_grafik);

        maxValueView = rootView.findViewById(R.id.GrafikMaxValue);
        halfValueView = rootView.findViewById(R.id.GrafikMaxValue2);

        loadGraph();

        return rootView;
    }

    public void onClick(View v)
    {
        v.getId();
    }

    /**
     * Holds the very list passed in, so clearing the fragment's data empties this adapter too; the
     * item count is that list's size.
     */
    public class BarAdapter extends RecyclerView.Adapter {
        public LayoutInflater inflater;
        public ArrayList<IndexedList> items;

        /**
         * Caches the icon and the bar container; indices is filled at bind time with the group's
         * track indices.
         */
        public class BarViewHolder extends RecyclerView.ViewHolder {
            public ArrayList<Integer> indices;
            public ImageView iconView;
            public LinearLayout progressContainer;
            public LinearLayout barLayout;
            @SuppressLint("ResourceType")
            public BarViewHolder(final View container) {
                super(container);
                iconView = container.findViewById(R.id.imageView_grafitItemImage);
                progressContainer = container.findViewById(R.id.linearlayout_progresses);
                barLayout = container.findViewById(R.id.bar);
                LayoutInflater inflater2 = (LayoutInflater)GraphFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater2.inflate(R.layout.view, null);
            }
        }

        public BarAdapter(Context context, ArrayList<IndexedList> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recyclerview_item_grafik, parent, false);
            return new BarViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            BarViewHolder holder = (BarViewHolder) viewHolder;
            ArrayList<View> bars = new ArrayList<>();
            ArrayList<Integer> indices;
            double value;
            TrackInfo track;
            // An item's position indexes SpectrumMonitor.readings for the icon. Its items are
            // indices into the track list chosen by the unsaved flag.
            Integer logItemIndex = items.get(position).position;
            // logItemIndex must be a valid index into SpectrumMonitor.readings, whose fullImage
            // supplies the group's icon.
            holder.iconView.setImageDrawable(GraphFragment.this.getResources().getDrawable(SpectrumMonitor.readings.get(logItemIndex).fullImage));
            holder.indices = items.get(position).items;

            // The template bar from the layout and the bars of an earlier binding are removed, and
            // one inflated bar is appended per track index.
            holder.progressContainer.removeAllViews();
            for (int i = 0; i < holder.indices.size(); ++i) {
                // The unsaved flag is checked again for every bar and decides which record list
                // the indices point into.
                if(SpectrumMonitor.currentLog.unsaved)
                {
                    indices = holder.indices;
                    value = SpectrumMonitor.currentLog.getUnsavedRecords().get(indices.get(i)).densityValue;
                    track = SpectrumMonitor.currentLog.getUnsavedRecords().get(indices.get(i));
                }
                else
                {
                    indices = holder.indices;
                    value = SpectrumMonitor.currentLog.getSavedRecords().get(indices.get(i)).densityValue;
                    track = SpectrumMonitor.currentLog.getSavedRecords().get(indices.get(i));
                }

                // Tracks whose osnov is not "Fe" get the grey tab background.
                boolean isIron = track.osnov.equals("Fe");

                // The spacer weight becomes maxValue/value - 1. For a maximum of 100 and a density
                // of 25: 25/100*100 = 25, 100/25 = 4, 4 - 1 = 3. The maximum itself gives 0, so
                // higher densities get smaller spacers. With a maximum of 0 the raw density is
                // used as the weight.
                if(maxValue != 0)
                    value = 100/((value/maxValue*100))-1;

                View bar = inflater.inflate(R.layout.bar, holder.progressContainer, false);
                // Zero width and height with the computed weight, so the spacer's share of the bar
                // is set by its weight alone.
                bar.findViewById(R.id.space).setLayoutParams(
                        new LinearLayout.LayoutParams(0, 0, (float)value)
                );
                if(!isIron)
                    bar.findViewById(R.id.tab).setBackground(GraphFragment.this.getContext().getDrawable(R.drawable.grey_rect));

                bars.add(bar);
                // bars grows by one on each pass, so bars.get(i) is the bar that was just
                // inflated.
                holder.progressContainer.addView(bars.get(i));
            }
        }
    }
}
