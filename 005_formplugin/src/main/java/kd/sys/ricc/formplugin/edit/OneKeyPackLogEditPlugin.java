/*
 * Shows the outcome of a one-key packing run and reports the user's choice back to the opener. The
 * message, failure kind, packet number and log id come from the form's show parameter, and the
 * root page id comes from the same show parameter. afterBindData fills the label and hides buttons
 * by failure kind. click then does one of three things: it returns a choice string to the parent
 * and closes, it only closes, or it opens the log record.
 */
package kd.sys.ricc.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 一键打包后的错误信息插件
 * 点击保存或放弃时，会把传输包编号以及根页面id通过returnDataToParent返回
 */
public class OneKeyPackLogEditPlugin extends AbstractFormPlugin  {

  private static final String PART_FAILED = "part_failed";
  private static final String ALL_FAILED = "all_failed";
  private static final String SAVE = "save";
  private static final String DISCARD = "discard";
  private static final String CLOSE = "close";
  private static final String DETAIL = "detail";

  @Override
  public void registerListener(EventObject e){
    super.registerListener(e);
    addClickListeners(SAVE,DISCARD,CLOSE,DETAIL);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    String failKey = (String) showParameter.getCustomParam("failKey");
    String msg = (String) showParameter.getCustomParam("msg");
    Label label = this.getView().getControl("msglabel");
    label.setText(msg);
    // A partial failure hides close, so the user must pick save or discard. A full failure hides
    // save and discard, leaving only close. Any other failKey leaves every button visible.
    if(PART_FAILED.equals(failKey)){
      this.getView().setVisible(false,CLOSE);
    }else if(ALL_FAILED.equals(failKey)){
      this.getView().setVisible(false,SAVE,DISCARD);
    }
  }

  @Override
  public void click(EventObject evt){
    super.click(evt);
    Button button = (Button) evt.getSource();
    String clickKey = button.getKey();
    // 获取传输包编号以及根页面id
    String packetNumber = (String) this.getView().getFormShowParameter().getCustomParam("packetNumber");
    String rootPageId = this.getView().getFormShowParameter().getRootPageId();
    switch (clickKey){
      case DISCARD:
        // The parent receives one string joined by @. For example, save with packet P1 and root
        // page R gives save@P1@R, so the parts come in the order choice, packet number, root page
        // id.
        this.getView().returnDataToParent(DISCARD+"@"+packetNumber+"@"+rootPageId);
        this.getView().close();
        break;
      case SAVE:
        this.getView().returnDataToParent(SAVE+"@"+packetNumber+"@"+rootPageId);
        this.getView().close();
        break;
      case CLOSE:
        this.getView().close();
        break;
      case DETAIL:
        showDetailLogForm();
        break;
      default:
        break;
    }
  }

  private void showDetailLogForm(){
    // Opens the ricc_log record whose primary key is the logId passed in, as a modal form over
    // this one.
    Long logId = (Long) this.getView().getFormShowParameter().getCustomParam("logId");
    BillShowParameter showParameter = new BillShowParameter();
    showParameter.setFormId("ricc_log");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setPkId(logId);
    this.getView().showForm(showParameter);
  }
}
