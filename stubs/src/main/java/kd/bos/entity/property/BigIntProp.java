/*
 * Stand-in for the platform, not the platform: a big integer field, held as a Long.
 */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
