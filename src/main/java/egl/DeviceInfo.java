/*
 * Plain mutable holder with four public fields and no behaviour; each field starts as false or
 * null.
 */
package egl;

public final class DeviceInfo {

    public boolean enabled;
    public String label;
    public String extra;
    public String value;
}
