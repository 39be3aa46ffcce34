/*
 * Builds the category tree on a schema list page and limits the list rows to categories whose long
 * number starts with "ricc". afterCreateNewData reads the "isc_type" custom parameter and may
 * preset and hide the classification combo. It then rebuilds the tree from a fixed root, a fixed
 * RICC node and that node's descendants, which getChildNodes loads recursively from
 * isc_schema_category. setFilter reads "isc_type" again and uses it to pick which list field the
 * category-name filter is applied to.
 */
package kd.bamp.ricc.dynamic.plugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 集成方案+
 */
public class TriggerSchemaTreeExtPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public static final String RICC_NODE_ID = "1262283160238951424";
    
    /**
     * This node is not added here itself; expanding it depends on it being among the descendants
     * that getChildNodes loads under RICC_NODE_ID.
     */
    public static final String RICC_SYS_NODE_ID = "1387527446546353152";

    public static final String ISC_SCHEMA_CATEGORY = "isc_schema_category";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass "isc_type" as an Integer, because the value is cast and unboxed. A
        // value of 3 leaves the classification combo untouched.
        int flag = (Integer) getView().getFormShowParameter().getCustomParam("isc_type");
        if (flag != 3) {
            ComboEdit classification = (ComboEdit) getView().getControl("classification");
            classification.selectedStore(new ComboItem(new LocaleString(ResManager.loadKDString("自定义分类","TriggerSchemaTreeExtPlugin_0","bamp-ricc-dynamic", new Object[0])), "customsystem"));
            classification.setVisible("", false);
        }

        TreeView tree = getControl("treeviewap");
        // Clearing first means that running this again rebuilds the tree instead of adding a
        // second copy of every node.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("自定义分类","TriggerSchemaTreeExtPlugin_0","bamp-ricc-dynamic", new Object[0]));
        TreeNode ricc = new TreeNode("root",RICC_NODE_ID, ResManager.loadKDString("实施配置中心","TriggerSchemaTreeExtPlugin_1","bamp-ricc-dynamic", new Object[0]));
        // Children are built with their parent id as a string, so top-level categories attach
        // under RICC_NODE_ID once added.
        List<TreeNode> childs = getChildNodes(RICC_NODE_ID);

        tree.addNode(root);
        tree.addNode(ricc);
        // Only the direct children are added here; deeper levels come along through each node's
        // setChildren list.
        tree.addNodes(childs);
        tree.expand("root");
        tree.expand(RICC_NODE_ID);
        tree.expand(RICC_SYS_NODE_ID);
        tree.focusNode(ricc);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        int flag = (Integer) getView().getFormShowParameter().getCustomParam("isc_type");

        // 获取长编码以ricc开头的分类名称
        DynamicObjectCollection c = QueryServiceHelper
                .query(ISC_SCHEMA_CATEGORY, "id,name,longnumber", new QFilter("longnumber", "like" ,"ricc%").toArray());
        // The filters below match on category names, not ids, so two categories sharing a name are
        // treated alike.
        List<String> groupNames = c.stream().map(s -> s.getString("name")).collect(Collectors.toList());
        // 按 isc_type 过滤出相应的集成方案
        if (flag == 1) {
            // isc_type 1 matches schema_category.name and 2 matches schema_category itself. Any
            // other value, including 3, matches classification.name.
            e.getQFilters().add(new QFilter("schema_category.name", "in", groupNames));
        } else if (flag == 2) {
            e.getQFilters().add(new QFilter("schema_category", "in", groupNames));
        } else {
            e.getQFilters().add(new QFilter("classification.name", "in", groupNames));
        }
    }

    /**
     * Walks the category tree depth-first. It queries categories whose parent equals pNodeId,
     * which must parse as a long, and then checks each child for children of its own before
     * recursing. For example, parent P with child A and grandchild B returns [A] with B as A's
     * child. If nothing is found, an empty list is returned.
     */
    public List<TreeNode> getChildNodes(String pNodeId) {
        DynamicObjectCollection categories = QueryServiceHelper.query(ISC_SCHEMA_CATEGORY,
                "id,parent,name", new QFilter("parent", "=", Long.valueOf(pNodeId)).toArray());
        List<TreeNode> nodes = new ArrayList<>(categories.size());
        for (DynamicObject category : categories) {
            // 创建节点
            long pid = category.getLong("parent");
            String id = String.valueOf(category.get("id"));
            String title = category.getString("name");
            TreeNode node = new TreeNode(String.valueOf(pid), id, title);
            // 存在子节点则继续添加子节点
            if (QueryServiceHelper.exists(ISC_SCHEMA_CATEGORY, new QFilter("parent", "=", Long.parseLong(id)).toArray())) {
                node.setChildren(getChildNodes(id));
            }
            nodes.add(node);
        }
        return nodes;
    }
}
