package kd.sys.ricc.common.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 属性赋值器
 * 在动态对象与 Map（json 友好的值）之间转换一个属性的值，由 PropSetterFactory 按属性类型创建。
 */
public interface Setter {

    /**
     * 把 map 中的值赋给动态对象的属性
     *
     * @param obj  动态对象
     * @param prop 属性名
     * @param val  map 中该属性的值
     * @param all  整个 map
     */
    void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all);

    /**
     * 把动态对象的属性值放入 map
     *
     * @param target   目标 map
     * @param requires 需要的属性，可为 null；分录属性对应的值为 Map 时作为分录行需要的属性
     * @param prop     属性名
     * @param src      动态对象
     */
    void setMapValue(Map<String, Object> target, Map<String, Object> requires, String prop, DynamicObject src);
}
