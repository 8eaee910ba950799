/*
 * Stand-in for the platform, not the platform: the state of a data entity, here only whether it
 * was read from (or has been written to) the store.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
