// Stand-in for the host platform's API (kd.bos.*): hears the model change.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
	default void propertyChanged(PropertyChangedArgs e) {
	}
}
