/*
 * Pairs a name with a boxed Boolean flag that may be null; both fields are public and mutable.
 */
package app.calibration2;

public class NamedFlag {
    public String name;
    public Boolean enabled;

    public NamedFlag(String name0, Boolean enabled0) {
        this.name = name0;
        this.enabled = enabled0;
    }
}
