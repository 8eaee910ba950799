/*
 * Stand-in for the platform, not the platform: the buttons of a message box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
