// Stand-in for the host platform: the form of an export log (bos_exportlog). Its export button
// (btnexport) downloads the exported file that the log names (downloadurl).
package kd.bos.host;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportLogFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnexport");
	}

	@Override
	public void click(EventObject e) {
		if ("btnexport".equals(((Control) e.getSource()).getKey())) {
			getView().download((String) getModel().getValue("downloadurl"));
		}
	}
}
