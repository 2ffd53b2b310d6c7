/*
 * Holds one public, mutable title string, kept as passed.
 */
package app.calibration2;

public class NameHolder {
    public String title;
    public NameHolder(String title0) {
        this.title = title0;
    }
}
