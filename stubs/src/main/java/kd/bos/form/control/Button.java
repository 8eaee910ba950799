/*
 * Stand-in for the platform, not the platform: a button.
 */
package kd.bos.form.control;

public class Button extends Control {
}
