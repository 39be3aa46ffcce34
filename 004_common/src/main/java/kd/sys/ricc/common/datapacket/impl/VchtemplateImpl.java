/*
 * Exports and imports voucher templates by calling DapFileUtil through reflection, creating a new
 * instance for each call. Export turns the selected rows into a long id array and asks
 * exportTemplate for a zip under the local path. Import first resolves the accounting organisation
 * from the custparam map. It accepts the id, or failing that the number, but only within the
 * filter that ImportVchTemplatePlugin's beforeF7Select applies to its org picker. It then passes a
 * temporary file URL and that id to uploadRule. Failures are gathered as messages in
 * SdpOutputParams.
 */
package kd.sys.ricc.common.datapacket.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

public class VchtemplateImpl implements SubDataPacket {
    private static final Log logger = LogFactory.getLog(VchtemplateImpl.class);
    /**
     * Loaded by name through TypesContainer on each call; its exportTemplate(String, long[]) and
     * uploadRule(String, Long) methods are invoked reflectively.
     */
    private static final String PROCESS_CLASS = "kd.fi.ai.util.DapFileUtil";
    /**
     * Key of the organisation id in custparam, and also the field key given to the synthetic F7
     * event.
     */
    public static final String ORG = "org";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // The path starts empty, so an early return or a reported error leaves no file path.
        sdpOutputParams.setExportFilePath("");
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，传入参数为空。", "VchtemplateImpl_0", "sys-ricc-common"));
            return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        String entityName = (String) custParam.get("entityname");
        AddPacketProgress addPapacketProgress = sdpInputParams.getAddPacketProgress();

        // CommonUtil returns the ids as long[] under ids and the numbered selection text under
        // selectedInfo.
        Map<String, Object> resMap = CommonUtil.getLongArrByRowCollection(sdpInputParams.getSelectRows(), entityName);
        long[] selectedIds = (long[]) resMap.get("ids");
        sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));

        // 通过反射调用业务组件的导出方法
        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method;
        try {
            // newInstance needs an accessible no-argument constructor on DapFileUtil.
            method = clazz.getMethod("exportTemplate", String.class, long[].class);
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), sdpInputParams.getLocalPath(), selectedIds);
            // Export reads the lower-case error key. A non-blank value becomes a message, and
            // fileName is then ignored.
            Object errMessage = result.get("error");
            if (StringUtils.isNotBlank(errMessage)) {
                sdpOutputParams.append(errMessage.toString());
            } else {
                // 导出：zip文件路径
                sdpOutputParams.setExportFilePath(result.get("fileName"));
            }
        } catch (Exception e) {
            // A missing method, an instantiation problem or an exception wrapped from
            // exportTemplate all end here, logged and added as a message.
            logger.error("凭证模板导出失败。", e);
            sdpOutputParams.append(ResManager.loadKDString("凭证模板导出失败。", "VchtemplateImpl_1", "sys-ricc-common"), e);
        }
        sdpOutputParams.isSuccess();
        // Progress is reported as complete whether or not the export succeeded.
        ScheduleUtil.addPacketFeedbackProgress(addPapacketProgress, sdpInputParams.getSelectRows().size(),
                sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Starts as failed, so every early return below reports failure.
        sdpOutputParams.setSuccess(false);
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，传入参数为空", "VchtemplateImpl_2", "sys-ricc-common"));
            return sdpOutputParams;
        }
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        // custparam is a map nested inside the params; it must be non-empty and hold org.
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");
        if (custParam == null || custParam.size() <= 0) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，请填写引入核算组织！", "VchtemplateImpl_6", "sys-ricc-common"));
            return sdpOutputParams;
        }
        Object org = custParam.get(ORG);
        if (org == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，获取引入核算组织失败！", "VchtemplateImpl_3", "sys-ricc-common"));
            return sdpOutputParams;
        }

        Object orgNumber = custParam.get("org_number");
        // getOrgId yields 0 when neither the id nor the number matches; the boxed result is
        // unboxed for the comparison.
        Long orgId = getOrgId(org, orgNumber);
        if (orgId == 0) {
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板配置的引入核算组织在当前系统找不到或者不符合凭证模板引入核算组织过滤条件，组织id：%1$s，组织编码：%2$s",
                    "VchtemplateImpl_4", "sys-ricc-common"), org, orgNumber));
            return sdpOutputParams;
        }
        // The uploaded file is turned into a temporary URL, which uploadRule then reads.
        String tempFileUrl = CommonUtil.getTempUrlFormFileUrl(fileUrl, 0);
        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method;
        try {
            method = clazz.getMethod("uploadRule", String.class, Long.class);
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), tempFileUrl, orgId);
            // Import checks the upper-case ERROR key, unlike export's lower-case error.
            Object errMessage = result.get("ERROR");
            if (StringUtils.isNotBlank(errMessage)) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板导入失败，请检查文件内容，%s", "VchtemplateImpl_5", "sys-ricc-common"), errMessage.toString()));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Only reflection failures are caught. An exception thrown inside uploadRule arrives
            // wrapped in InvocationTargetException, and its detail becomes the message.
            sdpOutputParams.append(CommonUtil.getExceptionDetailInfo(e));
        }
        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }

    /**
     * sdp导入，组织编码和id不匹配
     */
    private long getOrgId(Object org, Object orgNumber) {
        // org must parse as a long; a non-numeric value throws NumberFormatException to the
        // caller.
        Long orgId = Long.parseLong(org.toString());
        QFilter vchFilter = getVchFilter();
        if (vchFilter != null) {
            // The plugin filter's value is read as the list of allowed organisation ids. An id in
            // that list is returned without a query: org 100 with allowed [100, 200] returns 100.
            List<Long> orgIdList = (ArrayList<Long>) vchFilter.getValue();
            if (orgIdList.contains(orgId)) {
                logger.info(String.format("导入凭证模板通过id找到组织信息，id为：%s", orgId));
                return orgId.longValue();
            }
        }
        // Otherwise the number is looked up in bos_org under the same filter, so a number matching
        // an organisation outside the allowed set still yields 0.
        QFilter qFilter = new QFilter("number", "=", orgNumber);
        qFilter.and(vchFilter);
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle("bos_org", "id,number",
                qFilter.toArray());
        if (orgInfo != null) {
            logger.info(String.format("导入凭证模板通过编码找到组织信息，编码为：%s", orgNumber));
            return orgInfo.getLong("id");
        }
        return 0;
    }

    /**
     * 复用业务组件的过滤条件
     */
    private QFilter getVchFilter() {
        // Stays null when the plugin call fails reflectively; getOrgId then skips the id shortcut.
        QFilter qFilter = null;
        try {
            Class<?> clazz = TypesContainer.getOrRegister("kd.fi.ai.formplugin.ImportVchTemplatePlugin");
            Method method
                    = clazz.getMethod("beforeF7Select",
                    BeforeF7SelectEvent.class);
            // A synthetic org field edit and an empty ListShowParameter let the plugin's
            // beforeF7Select write its filter as if the org picker were being opened.
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey("org");
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, 0, null);
            beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
            method.invoke(clazz.newInstance(), beforeF7SelectEvent);

            //满足条件的QFilter(QFilter[])
            beforeF7SelectEvent.getCustomQFilters();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qfilterList = filterParam.getQFilters();
            // Only the first QFilter that the plugin placed in the list filter parameter is used.
            qFilter = qfilterList.get(0);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            logger.error("获取凭证模板界面点击引入时选择组织的过滤条件出错: " + e);
        }
        return qFilter;
    }
}
