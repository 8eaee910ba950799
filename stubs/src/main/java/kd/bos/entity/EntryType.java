/*
 * Stand-in for the platform, not the platform: the row type of an entry.
 */
package kd.bos.entity;

public class EntryType extends EntityType {
}
