/*
 * Stand-in for the platform, not the platform: the metadata of an integer field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class IntegerField extends Field<IntegerProp> {
}
