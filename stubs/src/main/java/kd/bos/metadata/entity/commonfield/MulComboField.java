/*
 * Stand-in for the platform, not the platform: the metadata of a drop-down field where several
 * items can be picked (its value joins them: ",A,B,").
 */
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
