/*
 * Runs the sync log bill form. If the record has an export log id, afterBindData embeds the
 * bos_exportlog form at zero size in exportlogpanel and caches its page id. The view button then
 * drives that hidden page through InvokeActionUtil: it loads data, clicks its export button, and
 * downloads each URL the response returns. Without an export log, the button downloads the stored
 * downloadUrl, adding the attachment download path when the value is not already a URL. The close
 * button clears the changed flag and closes the form.
 */
package kd.sys.ricc.formplugin.bdcenter.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.url.UrlService;
import kd.sys.ricc.common.util.InvokeActionUtil;

/**
 * <p>
 * <strong>功能说明</strong>：主数据-同步日志表单事件处理插件。
 * </p>
 */
public class BdSyncLogEdit extends AbstractBillPlugIn {

    private static final String VIEWEXPORTDATA = "viewexportdata";
    private static final String EXPORTLOGID = "exportlogid";
    private static final String BAR_CLOSE = "bar_close";
    private static final String DOWNLOAD_URL = "downloadUrl";

    /**
     * 向控件添加监听事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar items are routed to itemClick.
        this.addItemClickListeners(VIEWEXPORTDATA, BAR_CLOSE);
    }

    /**
     * 绑定值后，有导出日志时加载导出日志页面，否则根据下载链接是否存在设置按钮的显示
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object exportLogId = this.getModel().getValue(EXPORTLOGID);
        // A null id or 0 both count as no export log.
        if (exportLogId != null && (long) exportLogId != 0L) {
            this.getView().setVisible(Boolean.TRUE, VIEWEXPORTDATA);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setFormId("bos_exportlog");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("exportlogpanel");
            showParameter.setPkId(exportLogId);
            // 设置大小
            StyleCss style = new StyleCss();
            // The zero size keeps the embedded page hidden; it exists only as the target of the
            // actions invoked from itemClick.
            style.setWidth("0");
            style.setHeight("0");
            showParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(showParameter);
            // The embedded page id is stored in the page cache so itemClick can find that view
            // later.
            this.getPageCache().put("logPageId", showParameter.getPageId());
        } else {
            // 没有下载链接时隐藏查看按钮
            if (this.getModel().getValue(DOWNLOAD_URL) == null) {
                this.getView().setVisible(Boolean.FALSE, VIEWEXPORTDATA);
            }
        }
    }

    /**
     * 下载导出数据或日志文件，关闭页面
     *
     * @param e 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (VIEWEXPORTDATA.equals(key)) {
            Object exportLogId = this.getModel().getValue(EXPORTLOGID);
            if (exportLogId != null && (long) exportLogId != 0L) {
                String dlPageId = this.getPageCache().get("logPageId");
                // Returns null when the embedded page no longer exists; a tip then asks the user
                // to reopen the form.
                IFormView dlView = this.getView().getView(dlPageId);
                if (dlView != null) {
                    // Data is loaded on the embedded export log page first, then its btnexport
                    // button is clicked, and the click's response is a JSON array.
                    String loadDataAction = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";
                    InvokeActionUtil.invokeActionByAppId("bos", dlPageId, loadDataAction);
                    String clickAction = "[{\"key\":\"btnexport\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
                    String result = InvokeActionUtil.invokeActionByAppId("bos", dlPageId, clickAction);
                    JSONArray jsonArray = JSON.parseArray(result);
                    for (Object o : jsonArray) {
                        JSONObject jsonObject = (JSONObject) o;
                        // Only entries with both "a" and "p" are used; the first element of each
                        // such "p" array is downloaded as a URL.
                        if (jsonObject.containsKey("a") && jsonObject.containsKey("p")) {
                            jsonObject.getString("a");
                            JSONArray params = jsonObject.getJSONArray("p");
                            String url = params.getString(0);
                            this.getView().download(url);
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("页面缓存已失效，请重新打开页面试试", "BdSyncLogEdit_0", "sys-ricc-formplugin", new Object[]{}));
                }
            } else {
                if (null != this.getModel().getValue(DOWNLOAD_URL)) {
                    String url = (String) this.getModel().getValue(DOWNLOAD_URL);
                    // Values not starting with "http" are treated as attachment paths. For
                    // example, "/x/a.xlsx" becomes the domain context URL plus
                    // "/attachment/download.do?path=/x/a.xlsx".
                    if (!url.startsWith("http")) {
                        url = UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + url;
                    }
                    this.getView().download(url);
                }
            }
        }
        if (BAR_CLOSE.equals(key)) {
            // The model is marked unchanged right before close.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

}
