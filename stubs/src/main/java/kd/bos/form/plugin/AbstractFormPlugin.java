// Stand-in for the host platform's API (kd.bos.*): the base of form plug-ins. The host creates one per
// open form and calls its hooks in the host's order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener, IDataModelChangeListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T> T getControl(String key) {
		return view.getControl(key);
	}

	public String getPluginName() {
		return getClass().getName();
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c instanceof Toolbar) {
				((Toolbar) c).addItemClickListener(this);
			} else if (c == null && view instanceof kd.bos.mvc.form.FormView) {
				// the key of an item, which sits on one of the form's toolbars
				for (Control bar : ((kd.bos.mvc.form.FormView) view).getControls().values()) {
					if (bar instanceof Toolbar) {
						((Toolbar) bar).addItemClickListener(this);
					}
				}
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void createNewData(BizDataEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}
}
