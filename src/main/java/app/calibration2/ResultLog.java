/*
 * Stores result rows in parallel lists (row id, number, qrcode, value, flag) with a running count
 * that add increments. toggleFlag flips one row's flag, and formatValue scales a stored value by
 * the unit factor currently selected in Calibration.configStore and appends that unit's name.
 */
package app.calibration2;

import app.calibration.Calibration;

import java.util.ArrayList;

public class ResultLog {
    public Integer count;
    public ArrayList<Long> rowIds;
    public ArrayList<Integer> numbers;
    public ArrayList<String> qrCodes;
    public ArrayList<Double> values;
    public ArrayList<Boolean> flags;

    public ResultLog(){
        count = 0;
        rowIds = new ArrayList<>();
        numbers = new ArrayList<>();
        qrCodes = new ArrayList<>();
        values = new ArrayList<>();
        flags = new ArrayList<>();
    }

    public void add(Long rowId, int number, String qrCode, double value, boolean flag){
        rowIds.add(rowId);
        numbers.add(number);
        qrCodes.add(qrCode);
        values.add(value);
        flags.add(flag);
        count++;
    }

    public Boolean getFlag(int index){
        return this.flags.get(index);
    }

    public void toggleFlag(int index) {this.flags.set(index, !flags.get(index)); }

    public Double getValue(int i) {
        return this.values.get(i);
    }

    /**
     * The product is printed as Java double text; for example, value 2.0 with a current factor of
     * 1000.0 gives 2000.0, then a space and the unit name.
     */
    public String formatValue(int i){
        return String.valueOf(values.get(i) * Calibration.configStore.currentValue()) + " " + Calibration.configStore.currentName();
    }
}
