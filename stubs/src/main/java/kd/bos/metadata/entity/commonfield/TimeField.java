/*
 * Stand-in for the platform, not the platform: the metadata of a time of day (seconds of the day) field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class TimeField extends Field<IntegerProp> {
}
