/*
 * Adds a transfer packet count to each version in the list, and opens a filtered packet list when
 * that count is clicked. Before each page is packaged, one grouped query counts ricc_datapacket
 * rows per packetversion for that page's keys. The result is stored as JSON in the page cache, and
 * each row's count is filled from it. The count hyperlink and the bill-open event read the same
 * cached map. A second cached map, from version number to opened page id, lets a repeated click
 * reactivate an existing tab instead of opening a new one.
 */
package kd.sys.ricc.formplugin.version.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/*
  版本控制--列表插件
 */
public class VersionControlListPlugin extends AbstractListPlugin {

    private static final String TRANSFER_PACKET = "ricc_datapacket";
    private static final String TRANSFER_PACKET_VERSION = "packetversion";
    private static final String TRANSFER_PACKET_COUNT = "transferpacketcount";
    private static final String HAS_OPEN_FORM = "hasOpenForm";
    /**
     * Page cache key for the JSON map from version key string to packet count; it is overwritten
     * each time a page is packaged.
     */
    private static final String VERSION_PACKETCOUNT = "versionnumber_packetcount";

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 设置版本数据包
        DynamicObjectCollection versionControlListData = e.getPageData();
        // The query must run first, because setListPacketcountValue reads the counts back from the
        // page cache it fills.
        queryPacketCountByVersion(getVersionPkValue(versionControlListData));
        setListPacketcountValue(versionControlListData);
    }

    // 获取主键
    private long[] getVersionPkValue(DynamicObjectCollection listData) {
        int len =listData.size();
        long[] versionPkValue =new long[len];
        for (int i=0; i<len;i++) {
            // The cast assumes Long primary keys; any other key type throws ClassCastException.
            versionPkValue[i] =(Long)listData.get(i).getPkValue();
        }
        return versionPkValue;
    }

    // 查询所有的传输数据包
    private void queryPacketCountByVersion(long[] versionId) {
        QFilter filter = new QFilter(TRANSFER_PACKET_VERSION,"in",versionId);
        DataSet transferPacketdata = QueryServiceHelper.queryDataSet(this.getClass().getName(), TRANSFER_PACKET, TRANSFER_PACKET_VERSION, new QFilter[] {filter},null);
        try {
            GroupbyDataSet groupByPacketVersion = transferPacketdata.groupBy(new String[]{TRANSFER_PACKET_VERSION});
            // Adds a count column named transferpacketcount for each packetversion group. For
            // example, packets with versions 10, 10 and 12 give {"10":2, "12":1}. A version with
            // no packets has no group and is absent from the map.
            groupByPacketVersion = groupByPacketVersion.count(TRANSFER_PACKET_COUNT);
            DataSet result = groupByPacketVersion.finish();
            // 将所有的 <版本,传输数据包>键值对 放入map
            Map<String,Integer> versionNumberAndPacketCount=new HashMap(16);
            for(Row row : result) {
                // Keys are stored as strings, because the JSON map keys come back as strings and
                // every lookup uses toString of the key.
                String versionPkValue = row.get(TRANSFER_PACKET_VERSION).toString();
                int packetCount =(Integer)row.get(TRANSFER_PACKET_COUNT);
                versionNumberAndPacketCount.put(versionPkValue,packetCount);
            }
            // This replaces the previous entry, so the cache holds counts for the most recently
            // packaged page only.
            getPageCache().put(VERSION_PACKETCOUNT, SerializationUtils.toJsonString(versionNumberAndPacketCount));
        } finally {
            // Closing in finally releases the data set even if grouping or iteration throws.
            if(transferPacketdata !=null) {
                transferPacketdata.close();
            }
        }
    }

    // 赋值回版本列表
    private void setListPacketcountValue(DynamicObjectCollection listData) {
        for (DynamicObject versionObject : listData) {
            String versionPkValue  = versionObject.getPkValue().toString();
            versionObject.set(TRANSFER_PACKET_COUNT,getPacketCountByVersionId(versionPkValue));
        }
    }

    private int getPacketCountByVersionId(Object versionId) {
        int packetCount =0;
        String pageCacheVersionPacket = getPageCache().get(VERSION_PACKETCOUNT);
        // The cache is deserialized on every call. A missing cache entry, or a version absent from
        // the map, yields 0.
        Map<String, Integer> versionPacketCount = (pageCacheVersionPacket == null)
                ? new HashMap()
                : (Map<String, Integer>) SerializationUtils.fromJsonString(pageCacheVersionPacket, Map.class);
        if(versionId!=null && versionPacketCount.containsKey(versionId.toString())) {
            packetCount = (int)versionPacketCount.get(versionId.toString());
        }
        return packetCount;
    }

    // 超链接点击事件
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        ListSelectedRow currentRow = ((BillList)(args.getHyperLinkClickEvent().getSource())).getCurrentSelectedRowInfo();
        String currentVersionPkValue =currentRow.getPrimaryKeyValue().toString();
        String clickField = args.getFieldName();
        // Only clicks on the count column are intercepted; cancelling stops the default hyperlink
        // handling from running as well.
        if (TRANSFER_PACKET_COUNT.equals(clickField)) {
            args.setCancel(true);
            openDatapacketListForm(currentVersionPkValue,currentRow.getNumber());
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        BillShowParameter billShowParam =e.getParameter();
        // Passing the cached count lets the edit form skip its own packet query.
        int packetCount = getPacketCountByVersionId(e.getParameter().getPkId());
        billShowParam.setCustomParam(TRANSFER_PACKET_COUNT,packetCount);
    }

    // 打开传输数据包列表
    private void openDatapacketListForm(Object versionId,String number) {
        // 构造版本信息，传入到数据包的列表过滤
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("ricc_version_id",versionId);

        // 构造传输数据包的数据个数
        int packetCount = getPacketCountByVersionId(versionId);
        // The opened packet list receives both the version key and its count as custom parameters.
        customParams.put("packetCount",packetCount);
        FormShowParameter formShowParameter = ShowParameterUtil.listShowParameter(TRANSFER_PACKET, "bos_list", ShowType.MainNewTabPage,
                customParams, null, null, null);
        // 通过 hasOpenForm 记录按版本已打开的页面，避免重复打开
        String hasOpenListForm =getPageCache().get(HAS_OPEN_FORM);
        Map<String, String> hasOpenFormMap = (hasOpenListForm != null)
                ? (Map<String, String>) SerializationUtils.fromJsonString(hasOpenListForm, Map.class)
                : new HashMap<>(16);
        String pageId = hasOpenFormMap.get(number);
        ListView openedView = (ListView) getView().getViewNoPlugin(pageId);
        // A recorded page whose view no longer exists, such as a closed tab, falls through. A new
        // list is then opened and the map entry for this number is replaced.
        if (StringUtils.isNotEmpty(pageId) && openedView!=null) {
            openedView.activate();
            // The activation has to be sent as a form action so that it takes effect.
            this.getView().sendFormAction(openedView);
            return;
        }
        // The new tab is parented to the parent view's page when there is one, otherwise to the
        // root page.
        String parentPageId = null;
        if(getView().getParentView()!=null) {
            parentPageId=getView().getParentView().getPageId();
        } else {
            parentPageId= this.getView().getFormShowParameter().getRootPageId();
        }
        formShowParameter.setParentPageId(parentPageId);
        getView().showForm(formShowParameter);
        // The page id is read after showForm and stored under the version number. The next click
        // on the same version then finds this tab instead of opening another.
        pageId=formShowParameter.getPageId();
        hasOpenFormMap.put(number, pageId);
        getPageCache().put(HAS_OPEN_FORM, SerializationUtils.toJsonString(hasOpenFormMap));
    }
}
