/*
 * Computes dotted order codes with two-digit segments, such as 01.03, for entities that sit in a
 * tree under a parent or a group. treeParentChange takes the highest sibling order, or the
 * parent's own order, and derives the next code from it. groupChange does the same inside a group,
 * or falls back to the group node's tree order. Both write the result to orderKey on the view
 * model, and getNewOder does the incrementing.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 有 group ,parent的实体 ，通过模型新增数据时，设置order。通过模型、单据界面修改数据,中修改group、parent是，变更order
 */

public class ImplOrderUtil {

	public static final String ORDER_DESC =" desc";
	private static final String FIELD_PARANT = "parent";
	private static final String FIELD_GROUP = "group";
	public static final String LEVEL = "level";

    private ImplOrderUtil() {

    }
	
	/**
	 * Keeps every segment but the last and adds one to the last, padding results below 10 with a
	 * zero. For example, 01.09 becomes 01.10 and 01.03 becomes 01.04.
	 */
	public static String getNewOder(String[] parentOrderArr) {
		int newEndOrder = Integer.parseInt(parentOrderArr[parentOrderArr.length - 1]) + 1;
		StringBuilder newOrder = new StringBuilder();
		for (int i = 0; i < parentOrderArr.length - 1; i++) {
			newOrder.append(parentOrderArr[i]);
			newOrder.append(".");
		}
		if (newEndOrder < 10) // 只有一位改为2位数
		{
			newOrder.append("0");
		}
		newOrder.append(newEndOrder);
		return newOrder.toString();
	}
    /**
     *  通过树 ，拖动到有parent字段的情况
     */
    public static void treeParentChange(IFormView view,String orderKey) {
		
		int level =  view.getModel().getDataEntity().getInt(LEVEL);
		
		DynamicObject thisParent = view.getModel().getDataEntity().getDynamicObject(FIELD_PARANT);
		long parentId = 0;
		if(thisParent!=null)
		   parentId = thisParent.getLong("id");
		String selectField = orderKey+","+FIELD_PARANT+",id,level";
		// At level 1 the query covers all level-1 rows. At other levels the level filter is
		// replaced by a match on the same parent.
		QFilter[] qfitlters = new QFilter[] {new QFilter(LEVEL, "=", level)};
		if(level!=1)
			qfitlters = new QFilter[] {new QFilter(FIELD_PARANT, "=", parentId)};
		
		// Sorted descending by orderKey and limited to one row, this returns the highest existing
		// order among the siblings.
		DynamicObject[] parentOrder = BusinessDataServiceHelper.load(view.getEntityId(),selectField,qfitlters, orderKey+ORDER_DESC, 1);
		
		String newOder = "";
		
		// When there are no siblings, the parent row itself is loaded instead.
		if(parentOrder.length <= 0)
		{
			qfitlters = new QFilter[] {new QFilter("id", "=", parentId)};
			parentOrder = BusinessDataServiceHelper.load(view.getEntityId(),selectField,qfitlters, orderKey+ORDER_DESC, 2);
		}
		// A first top-level node gets 01.
		if(parentOrder.length <= 0 && level==1)//无父节点
		{
			newOder= "01";
		}else
		{  
			DynamicObject one= parentOrder[0];
			DynamicObject tempDyn = (DynamicObject)one.get(FIELD_PARANT);
			// When the row found has the same parent, it is a sibling and its order is
			// incremented. Otherwise it is the parent, and .01 is appended; for example, parent
			// 02.03 gives 02.03.01.
			if(tempDyn != null && parentId == tempDyn.getLong("id"))
			{
				String parentOrderStr = one.getString(orderKey);
				String[] parentOrderArr = parentOrderStr.split("\\.");
				newOder = getNewOder(parentOrderArr);
			}else
			{
				newOder = one.getString(orderKey)+".01";
				if(level == 1) {
					 // Top-level rows have no parent, so they land in this branch. Their
					 // single-segment order is incremented instead: 03 gives 04 and 09 gives 10.
					 int newNum = Integer.parseInt(one.getString(orderKey))+1;
					 newOder = newNum>=10 ? ""+newNum :"0"+newNum;
				}
				
			}
		}
		 view.getModel().setValue(orderKey, newOder);
	}
	

	/**
	 * group 改变时，属于该group下的order
	 * 
	 * @param view
	 *            视图
	 * @param orderKey
	 *            通过哪个orderKey进行排序
	 * @param treeOrderKey
	 *            通过group 查找group具体到哪个节点上了
	 * @param groupEntity
	 *            group属性，对应的实体是哪个
	 */

	public static void groupChange(IFormView view, String orderKey, String treeOrderKey, String groupEntity) {

		DynamicObject thisGroup = (DynamicObject) view.getModel().getValue(FIELD_GROUP);

		if (thisGroup == null) { // 清空group数据 不修改order
			return;
		}
		long groupId = thisGroup.getLong("id");
		String selectField = orderKey + "," + FIELD_GROUP+",id";
		QFilter[] qfitlters = new QFilter[] { new QFilter(FIELD_GROUP, "=", groupId) };

		// Takes the highest order already used inside the selected group.
		DynamicObject[] parentOrder = BusinessDataServiceHelper.load(view.getEntityId(), selectField, qfitlters,
				orderKey + ORDER_DESC, 1);

		String newOder = "";

		// A non-empty order found in the group is incremented, so 05.02 becomes 05.03.
		if (parentOrder.length > 0 && !"".equals(parentOrder[0].getString(orderKey))) {
			String parentOrderStr = parentOrder[0].getString(orderKey);
			String[] parentOrderArr = parentOrderStr.split("\\.");
			newOder = getNewOder(parentOrderArr);
		} else // 无父节点
		{
			// With no ordered rows in the group, the group node's own tree order is read from
			// groupEntity, and .01 is appended: 03.02 becomes 03.02.01.
			qfitlters = new QFilter[] { new QFilter("id", "=", groupId) };
			parentOrder = BusinessDataServiceHelper.load(groupEntity, new StringBuilder().append(treeOrderKey)
					.append(",").append("id").toString(), qfitlters,
					new StringBuilder().append(treeOrderKey).append(ORDER_DESC).toString(), 1);

			newOder = new StringBuilder().append(parentOrder[0].getString(treeOrderKey)).append(".01").toString();
		}
		view.getModel().setValue(orderKey, newOder);
	}

}
