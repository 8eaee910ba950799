/*
 * Stand-in for the platform, not the platform: the metadata of a text field.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {
}
