/*
 * Stand-in for the platform, not the platform: a date and time field.
 */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
