/*
 * Picks a Setter for an entity property and implements the two-way conversion between
 * DynamicObject fields and JSON-friendly maps: setMapValue writes a field into a map, and
 * setObjValue writes a map value back onto an object. The stateless setters are shared single
 * instances; only base data gets a new setter, because it holds the referenced entity id. Entry
 * rows are converted row by row through DynamicObjectUtil.
 */
package kd.sys.ricc.common.util.setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;

/**
 * 属性赋值器工厂
 * 转成 map 的规则：日期为毫秒数，基础资料为主键，多选基础资料为主键列表，分录为带 seq 和 id 的行 map 列表，
 * 多语言文本为 {语言: 文本}，其余值原样放入。
 */
public class PropSetterFactory {

    /**
     * 多选基础资料行中基础资料的主键字段
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * These setters have no fields, so one instance serves every property of its kind.
     */
    private static final Setter VALUE_SETTER = new ValueSetter();

    private static final Setter ENTRY_SETTER = new EntrySetter();

    private static final Setter MUL_BASEDATA_SETTER = new MulBasedataSetter();

    private static final Setter DATE_SETTER = new DateSetter();

    private PropSetterFactory() {
    }

    /**
     * 按属性类型创建赋值器
     */
    public static Setter createSetter(IDataEntityProperty property) {
        // Multi-select base data is a collection too, so it is checked before entries.
        if (property instanceof MulBasedataProp) {
            return MUL_BASEDATA_SETTER;
        }
        if (property instanceof EntryProp) {
            return ENTRY_SETTER;
        }
        if (property instanceof BasedataProp) {
            // A new instance each time, because it keeps the referenced entity id used to load
            // base data by key.
            return new BasedataSetter(((BasedataProp) property).getBaseEntityId());
        }
        if (property instanceof DateProp) {
            return DATE_SETTER;
        }
        // Any other property type is copied as-is through toMapValue.
        return VALUE_SETTER;
    }

    /**
     * 值转成 json 友好的形式
     */
    private static Object toMapValue(Object value) {
        if (value instanceof Date) {
            // For example, a date one second after the epoch becomes 1000.
            return ((Date) value).getTime();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // a multi-language text (LocaleString, OrmLocaleValue) is a map of language to text
        if (value instanceof Map) {
            // A HashMap copy of the language-to-text pairs, detached from the source value.
            return new HashMap<>((Map<?, ?>) value);
        }
        return value;
    }

    /**
     * 普通字段：按值的类型转换
     */
    private static class ValueSetter implements Setter {

        @Override
        public void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all) {
            // The value is stored unchanged; no conversion back from map form happens here.
            obj.set(prop, val);
        }

        @Override
        public void setMapValue(Map<String, Object> target, Map<String, Object> requires, String prop,
            DynamicObject src) {
            target.put(prop, toMapValue(src.get(prop)));
        }
    }

    /**
     * 日期字段：map 中为毫秒数
     */
    private static class DateSetter extends ValueSetter {

        @Override
        public void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all) {
            // Accepts a Date, or any value whose text parses as a long millisecond count such as
            // "1000"; other text throws NumberFormatException.
            obj.set(prop, val == null || val instanceof Date ? val : new Date(Long.parseLong(val.toString())));
        }
    }

    /**
     * 基础资料字段：map 中为主键，赋值时按主键取基础资料
     */
    private static class BasedataSetter extends ValueSetter {

        private final String baseEntityId;

        BasedataSetter(String baseEntityId) {
            this.baseEntityId = baseEntityId;
        }

        @Override
        public void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all) {
            // A key is resolved through the cached single-object load for baseEntityId; an
            // existing object or null is set directly.
            obj.set(prop, val == null || val instanceof DynamicObject ? val
                : BusinessDataServiceHelper.loadSingleFromCache(val, baseEntityId));
        }
    }

    /**
     * 多选基础资料字段：map 中为主键列表
     */
    private static class MulBasedataSetter implements Setter {

        @Override
        public void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop);
            // Existing rows are cleared first, so the field ends up with exactly the keys in val,
            // or with no rows when val is null.
            rows.clear();
            if (val != null) {
                // val must be a List; each key becomes one new row with the key in fbasedataid_id.
                for (Object pk : (List<?>) val) {
                    rows.addNew().set(FBASEDATAID_ID, pk);
                }
            }
        }

        @Override
        public void setMapValue(Map<String, Object> target, Map<String, Object> requires, String prop,
            DynamicObject src) {
            List<Object> pks = new ArrayList<>();
            DynamicObjectCollection rows = src.getDynamicObjectCollection(prop);
            // A missing collection still yields an empty list under the property name.
            if (rows != null) {
                for (DynamicObject row : rows) {
                    pks.add(row.get(FBASEDATAID_ID));
                }
            }
            target.put(prop, pks);
        }
    }

    /**
     * 分录字段：map 中为行 map 的列表，每行都带 seq（从 1 开始）和 id
     */
    private static class EntrySetter implements Setter {

        @SuppressWarnings("unchecked")
        @Override
        public void setObjValue(DynamicObject obj, String prop, Object val, Map<String, Object> all) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop);
            rows.clear();
            if (val != null) {
                for (Map<String, Object> rowMap : (List<Map<String, Object>>) val) {
                    DynamicObject row = rows.addNew();
                    // Each row map fills a newly added row, using the row type's own properties.
                    DynamicObjectUtil.setDynamicObjectValues(row, row.getDataEntityType().getProperties(), rowMap);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setMapValue(Map<String, Object> target, Map<String, Object> requires, String prop,
            DynamicObject src) {
            Map<String, Object> rowRequires = null;
            // A nested map stored under the entry name is passed down as the row's requires;
            // anything else passes null.
            if (requires != null && requires.get(prop) instanceof Map) {
                rowRequires = (Map<String, Object>) requires.get(prop);
            }
            List<Map<String, Object>> rowMaps = new ArrayList<>();
            DynamicObjectCollection rows = src.getDynamicObjectCollection(prop);
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    Map<String, Object> rowMap = DynamicObjectUtil.object2Map(row, rowRequires);
                    // putIfAbsent keeps values that object2Map already set; otherwise seq is the
                    // 1-based position, so the third row gets 3.
                    rowMap.putIfAbsent("seq", i + 1);
                    // id likewise falls back to the row's primary key.
                    rowMap.putIfAbsent("id", row.getPkValue());
                    rowMaps.add(rowMap);
                }
            }
            target.put(prop, rowMaps);
        }
    }
}
