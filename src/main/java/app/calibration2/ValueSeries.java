/*
 * Keeps named factors (id, name, value) in parallel lists with a selected index. currentValue and
 * currentName read the entry at that index, which starts at 0, so at least one entry must be added
 * before they are called. formatCurrent either multiplies coef by the current value and appends
 * the name, or returns dashes followed by the name when withoutUnits is true.
 */
package app.calibration2;

import java.util.ArrayList;

public class ValueSeries {
    public Integer count;
    public ArrayList<Integer> ids;
    public ArrayList<String> names;
    public ArrayList<Double> values;
    public Integer index;

    public ValueSeries(){
        count = 0;
        ids = new ArrayList<>();
        names = new ArrayList<>();
        values = new ArrayList<>();
        index = 0;
    }

    public void add(int id, String name, Double value){
        ids.add(id);
        names.add(name);
        values.add(value);
        count++;
    }

    public Double currentValue(){
        return values.get(index);
    }

    public String currentName(){
        return names.get(index);
    }

    public String formatCurrent(Double coef, Boolean withoutUnits){
        if (withoutUnits)
            return "--- " + currentName();
        else
            return String.valueOf(currentValue() * coef) + " " + currentName();
    }
}
