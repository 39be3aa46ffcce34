/*
 * Copies values between a DynamicObject and plain maps one property at a time, leaving each
 * value's conversion to a Setter from PropSetterFactory. setDynamicObjectValues writes map entries
 * onto an object. object2Map reads properties into a map, either all of them or only the requested
 * names. It skips multilanguagetext and adds $id and $pk entries.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.setter.PropSetterFactory;
import kd.sys.ricc.common.util.setter.Setter;
import kd.sys.ricc.exception.RiccBizException;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 对动态对象赋值
     */
    public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection properties,
 Map<String, Object> map) {
		// The loop runs over the object's properties, not the map's keys. Map keys with no
		// matching property are ignored, and a key that is present with a null value is still
		// passed to its setter.
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			if (map.containsKey(propName)) {
				Object val = map.get(propName);
				Setter setter = PropSetterFactory.createSetter(property);
				try {
					// The whole map is passed along, so a setter can read related entries besides
					// its own value.
					setter.setObjValue(obj, propName, val, map);
				} catch (Exception e) {
					// The message names the field, the value and the error text. Only e.getCause()
					// is attached as the cause, not e itself.
					throw new RiccBizException(String.format(
							ResManager.loadKDString("给字段%1$s 赋值%2$s，出错，原因：%3$s", "DynamicObjectUtil_8",
									"sys-ricc-common", new Object[0]),
							propName, val, e.getMessage()), e.getCause());
				}
			}
		}
		return obj;
	}

    /**
     * 传入requires,返回只含requires属性的对象
     * 
     * @param requires(JSONObjet或者Map均可)
     */
    public static Map<String, Object> object2Map(DynamicObject dynamicObject, Map<String, Object> requires) {
    	// A null or empty requires falls back to copying every property.
    	if (null == requires||requires.isEmpty()) 
    		return object2Map(dynamicObject);//requires为null，默认复制所有属性
    	Map<String, Object> objectMap = new HashMap<>();
		if (dynamicObject != null) {
			// $id holds the primary key value and $pk holds the fixed key name id, whatever the
			// entity's key property is called.
			objectMap.put("$id", dynamicObject.getPkValue()); // 保存id值
			objectMap.put("$pk", "id"); // 保存主键名称
			DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				// Only properties named in requires are copied, and requires is handed to the
				// setter alongside the name.
				if (requires.containsKey(name) && !"multilanguagetext".equals(name)) {
					Setter setter = PropSetterFactory.createSetter(property);
					try {
						setter.setMapValue(objectMap, requires, name, dynamicObject);
					} catch (Exception e) {
						throw new RiccBizException(
								String.format(
										ResManager.loadKDString("给map字段%1$s赋值出错!%2$s", "DynamicObjectUtil_9",
												"sys-ricc-common", new Object[0]),
										name, e.getCause()));
					}
				}
			}
		}
		return objectMap;
	}
    
	/**
	 * Copies every property except multilanguagetext. A null object gives an empty map.
	 */
	public static Map<String, Object> object2Map(DynamicObject o) {
		// 1.创建一个map对象
		Map<String, Object> objectMap = new HashMap<>();
		// 2.遍历对象的属性
		if (o != null) {
			objectMap.put("$id", o.getPkValue()); // 保存id值
			objectMap.put("$pk", "id"); // 保存主键名称
			DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (!"multilanguagetext".equals(name)) {
					Setter setter = PropSetterFactory.createSetter(property);
					try {
						// A null requires tells the setter that no request map applies.
						setter.setMapValue(objectMap, null, name, o);
					} catch (Exception e) {
						throw new RiccBizException(
								String.format(
										ResManager.loadKDString("给map字段%1$s赋值出错!%2$s", "DynamicObjectUtil_9",
												"sys-ricc-common", new Object[0]),
										name, e.getCause()));
					}
				}
			}
		}
		return objectMap;
	}    

}
