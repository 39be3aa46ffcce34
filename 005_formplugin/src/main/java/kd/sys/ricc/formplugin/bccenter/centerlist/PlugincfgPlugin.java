/*
 * Edits a plugin class name in a dialog: the caller's config parameter prefills the class field,
 * and OK returns that field's value to the parent and closes.
 */
package kd.sys.ricc.formplugin.bccenter.centerlist;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

public class PlugincfgPlugin extends AbstractFormPlugin{
	
	public static final String CONFIG = "config";
	public static final String CLASS = "class";
	public static final String BTNOK = "btnok";
	public static final String BTNCANCEL = "btncancel";
	
	public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK,BTNCANCEL});
    }
	
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String config = (String)parameter.getCustomParam(CONFIG);
		// An empty or missing config leaves the class field blank.
		if(!StringUtils.isEmpty(config)) {
			this.getModel().setValue(CLASS, config);
		}
	}
	
	public void click(EventObject evt) {
		Control c=(Control)evt.getSource();
		if(BTNOK.equals(c.getKey())) {
			// The value is returned exactly as the model holds it, which can be null when the
			// field was left empty.
			this.getView().returnDataToParent(this.getModel().getValue(CLASS));
			this.getView().close();
		}
	}
}
