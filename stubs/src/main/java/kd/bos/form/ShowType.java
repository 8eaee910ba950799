/*
 * Stand-in for the platform, not the platform: how a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal, InCurrentForm, InContainer
}
