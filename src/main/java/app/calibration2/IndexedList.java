/*
 * Pairs a position with an integer list; the list is stored by reference, not copied.
 */
package app.calibration2;

import java.util.ArrayList;

public class IndexedList {
    public Integer position;
    public ArrayList<Integer> items;
    public IndexedList(Integer position0, ArrayList<Integer> items0) {
        this.position = position0;
        this.items = items0;
    }
}
