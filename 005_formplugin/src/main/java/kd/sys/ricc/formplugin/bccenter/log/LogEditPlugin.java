/*
 * Adds a click handler to the log form so that its developer-log button opens the multi-line text
 * editor of the devmessage field.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * [展示日志插件]
 **/
public class LogEditPlugin  extends AbstractFormPlugin {

    /** 展示开发者日志按钮 */
    public static final String SHOW_DEVLOG_BUTTON = "showdevlogbutton";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button key has to be registered here, or click is never called for it.
        this.addClickListeners(SHOW_DEVLOG_BUTTON);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if(SHOW_DEVLOG_BUTTON.equals(controlKey) ){
            // 展开多行文本编辑器
            LargeTextEdit largeTextEdit = (LargeTextEdit)this.getView().getControl("devmessage");
            // Calling click on the editor control opens its expanded editor.
            largeTextEdit.click();

        }
    }
}
