// Stand-in for the host platform: the own plug-in of the tree base data template, bound first in a tree
// form's metadata: a node's level follows its parent's, before the form's plug-ins hear the parent change.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TreeLevelPlugin extends AbstractFormPlugin {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("parent".equals(e.getProperty().getName())) {
			DynamicObject parent = (DynamicObject) getModel().getValue("parent");
			getModel().setValue("level", parent == null ? 1L : parent.getLong("level") + 1);
		}
	}
}
