/*
 * Stand-in for the platform, not the platform: the button a user pressed in a message box.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
