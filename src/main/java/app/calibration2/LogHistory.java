/*
 * Holds a measurement log history: history ids, dates and labels, plus two LogData logs, the
 * unsaved one being recorded and a saved one. A LogData keeps each measurement as one index across
 * parallel lists; add appends to every list and removeAt removes from every list, which keeps the
 * indexes aligned. getEntries turns the records into TrackInfo rows using
 * SpectrumMonitor.readings, and groupByCarElement splits them into runs of equal carElement.
 * deleteItem removes a record from the m_hist table and then from the unsaved log.
 */
package app.calibration2;

import android.content.Context;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;

import java.util.ArrayList;
import java.util.Collections;

public class LogHistory {
    public ArrayList<Long> ids;
    public ArrayList<String> dates;
    public ArrayList<String> labels;

    public LogData unsavedLog;
    public LogData savedLog;

    public Integer selectedItem;
    public String selectedItemName;
    public String comments;
    public Boolean unsaved;

    public LogHistory(){
        ids = new ArrayList<Long>();
        dates = new ArrayList<>();
        labels = new ArrayList<>();

        unsavedLog = new LogData();
        savedLog = new LogData();

        selectedItem = 13;
        selectedItemName = "Пользовательское";
        comments = "";
        unsaved = true;
    }

    /**
     * The row is deleted by the id stored at index, before the in-memory record is removed, so if
     * the delete throws, memory is left unchanged. index must be valid in unsavedLog.
     */
    public void deleteItem(Context context, int index) {
        CalibrationStore db = new CalibrationStore(context);

        CalibrationStore.db.delete("m_hist", "mh_id = ?", new String[]{String.valueOf(unsavedLog.ids.get(index))});
        unsavedLog.removeAt(index);
    }


    /**
     * Only the unsaved log receives new records; savedLog is untouched.
     */
    public void addRecord(Long id, String currentDate, Double density_value, String osnov, String partName,
                          Integer CarElement, double Min, double Max, String termal) {
        unsavedLog.add(id, currentDate, density_value, osnov, partName, CarElement, Min, Max, termal);
    }

    public ArrayList<TrackInfo> getSavedRecords(){
        return savedLog.getEntries();
    }

    public ArrayList<TrackInfo> getUnsavedRecords(){
        return unsavedLog.getEntries();
    }

    /**
     * An inner, non-static class: each LogData belongs to an enclosing LogHistory. name, comment
     * and lhId describe the whole log and are not touched by add or removeAt.
     */
    public class LogData {
        public ArrayList<Long> ids;
        public String name;
        public ArrayList<String> times;
        public ArrayList<Double> densityValues;
        public ArrayList<String> osnov;
        public ArrayList<String> partNames;
        public ArrayList<Integer> carElements;
        public ArrayList<Double> minValues;
        public ArrayList<Double> maxValues;
        public String comment;
        public Long lhId;
        public ArrayList<String> thermalData;

        public LogData(){
            ids = new ArrayList<>();
            name = "";
            times = new ArrayList<>();
            densityValues = new ArrayList<>();
            osnov = new ArrayList<>();
            carElements = new ArrayList<>();
            partNames = new ArrayList<>();
            minValues = new ArrayList<>();
            maxValues = new ArrayList<>();
            comment = "";
            lhId = 0L;
            thermalData = new ArrayList<>();
        }

        /**
         * Appends one value to each of the nine per-record lists, so index i refers to the same
         * record in all of them.
         */
        public void add(Long id, String time, Double densityValue, String nameItem, String partName, Integer CarElement, double Min, double Max, String termal){
            this.ids.add(id);
            this.times.add(time);
            this.densityValues.add(densityValue);
            this.osnov.add(nameItem);
            this.partNames.add(partName);
            this.carElements.add(CarElement);
            this.minValues.add(Min);
            this.maxValues.add(Max);
            this.thermalData.add(termal);
        }

        /**
         * Removes index from all nine per-record lists in one step; an out-of-range index throws
         * at the first list, before any list is changed.
         */
        public void removeAt(int index){
            this.ids.remove(index);
            this.times.remove(index);
            this.densityValues.remove(index);
            this.partNames.remove(index);
            this.carElements.remove(index);
            this.osnov.remove(index);
            this.minValues.remove(index);
            this.maxValues.remove(index);
            this.thermalData.remove(index);
        }

        /**
         * The per-record lists are serialized by JsonMap as JSON arrays, one array per field.
         */
        public JsonMap toJson(){
            return new JsonMap(new String[]{"lh_id","name", "comment", "id", "time", "density_value", "osnov", "partName",
                    "CarElement", "Min", "Max", "termalData"}, new Object[]{lhId,
                    name, comment, ids, times, densityValues, osnov, partNames, carElements, minValues, maxValues, thermalData});
        }

        public Integer count(){
            return this.ids.size();
        }

        /**
         * Returns the largest density, or 0.0 for an empty log, where Collections.max would
         * otherwise throw.
         */
        public Double getMaxDensity(){
            if (count() > 0){
                return Collections.max(densityValues);
            }
            return 0.0;
        }

        /**
         * Every carElements value is used as an index into SpectrumMonitor.readings, so it must be
         * valid there.
         */
        public ArrayList<TrackInfo> getEntries(){
            ArrayList<TrackInfo> result = new ArrayList<TrackInfo>();
            for(int i = 0; i < ids.size(); i++){
                result.add(new TrackInfo(ids.get(i), times.get(i), densityValues.get(i), osnov.get(i), SpectrumMonitor.readings.get(carElements.get(i)).label, SpectrumMonitor.readings.get(carElements.get(i)).blackIcon));
            }
            return result;
        }

        /**
         * Groups consecutive runs, not all equal values. Example: carElements [2,2,5,2] gives
         * (2,[0,1]), (5,[2]), (2,[3]). -1 marks that no run has started yet.
         */
        public ArrayList<IndexedList> groupByCarElement(){
            ArrayList<IndexedList> result = new ArrayList<>();
            ArrayList<Integer> buffer = new ArrayList<>();
            Integer CarElement = -1;

            for (int i = 0; i < carElements.size(); i++){
                if (!CarElement.equals(carElements.get(i))){
                    // Skips the flush on the first element, when no run has been collected yet.
                    if (CarElement != -1){
                        result.add(new IndexedList(CarElement, buffer));
                        buffer = new ArrayList<>();
                    }
                    CarElement = carElements.get(i);
                }
                buffer.add(i);
            }
            // The last run is added after the loop; an empty log returns an empty list.
            if (buffer.size() > 0){
                result.add(new IndexedList(CarElement, buffer));
            }
            return result;
        }
    }

}
