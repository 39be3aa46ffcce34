/*
 * Builds the collection of selected rows for a form, taking one of two paths. When the form id is
 * registered in FORM_ENTRY_MAP, the rows come from the selected indexes of that form's entry grid.
 * Otherwise they come from the bill list selection of a list view. getSelectedRows picks the path
 * and then sets the form id on the first row only.
 */
package kd.bamp.ricc.dynamic.adapter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SelectedIdsAdapter {

    private static final Log logger = LogFactory.getLog(SelectedIdsAdapter.class);
    /**
     * Each value packs four names joined by '|': the entry grid key, then the fields read as
     * primary key, number and name, in that order; getSelectedRows splits it and needs at least
     * four parts.
     */
    private static final Map<String,String> FORM_ENTRY_MAP = new HashMap<>();
    static {
        /*
         *  分录维护映射, key 为界面标识, value 为分录标识|分录主键字段|分录编码字段|分录名称字段
         */
        FORM_ENTRY_MAP.put("perm_operationruleassign", "operationruleobj_list|operationrule_id|operation|name");
        FORM_ENTRY_MAP.put("ai_vchtemplate_configs", "entryentity|fbillid|fbillno|fdescription");
    }

    /**
     * Throws so the class is reached only through its static method.
     */
    private SelectedIdsAdapter() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @description 兼容多种单据类型, 获取selectedRows
     *     1. 兼容以单据列表为主体的界面
     *     2. 兼容以分录列表为主体的界面
     */
    public static ListSelectedRowCollection getSelectedRows(String formId, IFormView view) {
        ListSelectedRowCollection listSelectedRows = null;
        if (FORM_ENTRY_MAP.containsKey(formId)) {
            String entryStr = FORM_ENTRY_MAP.get(formId);
            // split takes a regex, so the pipe is escaped; for example
            // "entryentity|fbillid|fbillno|fdescription" gives four parts.
            String[] entryArr = entryStr.split("\\|");
            // A value with fewer than four parts is logged and null is returned rather than an
            // empty collection, so callers must handle null.
            if (entryArr.length < 4) {
                logger.error(formId + "数据异常");
                return listSelectedRows;
            }
            listSelectedRows = getEntryGridSelectedIds(view, entryArr);
        } else {
            // Unregistered form ids assume the view is an IListView; any other view fails this
            // cast with ClassCastException.
            listSelectedRows = ((IListView) view).getSelectedRows().getBillListSelectedRowCollection();
        }
        // 为第一个选中行补全 formId
        if (listSelectedRows != null && !listSelectedRows.isEmpty()) {
            // Only the first row gets the form id; later rows keep whatever form id they already
            // had.
            listSelectedRows.get(0).setFormID(formId);
        }
        return listSelectedRows;
    }

    /**
     * @description 获取分录选中行的范围
     */
    @SuppressWarnings({ "all" })
    private static ListSelectedRowCollection getEntryGridSelectedIds(IFormView view, String[] keyArr) {
        String entryId = keyArr[0];
        String idKey = keyArr[1];
        String numKey = keyArr[2];
        String nameKey = keyArr[3];

        EntryGrid entry = view.getControl(entryId);
        int[] rows = entry.getSelectRows();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // No selection yields an empty collection, not null, so the form id step in
        // getSelectedRows is skipped.
        if (rows == null || rows.length == 0) {
            return listSelectedRows;
        }
        int count = rows.length;
        for (int i = 0; i < count; i++) {
            int index = rows[i];
            // 获取分录关联业务对象id、编码和名称
            String fid = (String) view.getModel().getValue(idKey, index);
            String fbillno = (String) view.getModel().getValue(numKey, index);
            String fname = (String) view.getModel().getValue(nameKey, index);
            // 保存到list中
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(fid);
            listSelectedRow.setNumber(fbillno);
            listSelectedRow.setName(fname);
            listSelectedRows.add(listSelectedRow);
        }
        return listSelectedRows;
    }

}
