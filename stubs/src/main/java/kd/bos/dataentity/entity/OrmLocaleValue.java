/*
 * Stand-in for the platform, not the platform: the multi-language value a data entity holds for a
 * multi-language text field.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
