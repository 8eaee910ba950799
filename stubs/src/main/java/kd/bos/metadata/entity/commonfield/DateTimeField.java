/*
 * Stand-in for the platform, not the platform: the metadata of a date and time field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {
}
