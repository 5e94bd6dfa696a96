package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform's IDataModelChangeListener: told when a model field value changes. */
public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
