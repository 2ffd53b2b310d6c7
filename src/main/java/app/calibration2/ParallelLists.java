package app.calibration2;

import java.util.ArrayList;

/**
 *
 * Два массива одинакового размера:
 * 1-й состоит из строк
 * 2-й из boolean (true/false)
 */
public class ParallelLists {
    public ArrayList<String> names;
    public ArrayList<Boolean> flags;

    /**
     * Both arrays must have equal length. Element i of names pairs with element i of flags in the
     * copies.
     */
    public ParallelLists(String[] names, Boolean[] flags) {
          if (names.length != flags.length) {
              throw new IllegalArgumentException("Wrong arrays size");
          }
          this.names = new ArrayList<>();
          this.flags = new ArrayList<>();
          // Копирование массивов
          for (int i = 0; i < names.length; i++) {
              this.names.add(names[i]);
              this.flags.add(flags[i]);
          }
    }
}
