package kd.bos.dataentity.entity;

/** Stand-in for the host platform's data entity state: whether the entity has unsaved changes. */
public class DataEntityState {

    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
