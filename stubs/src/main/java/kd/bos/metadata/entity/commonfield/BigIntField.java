/*
 * Stand-in for the platform, not the platform: the metadata of a big integer field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BigIntProp;

public class BigIntField extends Field<BigIntProp> {
}
