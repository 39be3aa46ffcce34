/*
 * Mutable holder passed into import and export data-packet tasks: a local directory, the selected
 * list rows, an optional add-packet progress tracker and a free-form parameter map. Setters
 * replace the stored references. param starts as an empty HashMap, so callers can put entries into
 * it without a null check unless setParam was given null.
 */
package kd.sys.ricc.common.datapacket.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;

/**
 * Description【代码说明】: 导入导出Task任务数据的输入参数
 * getSelectRows 与 getParam 返回所存的对象本身，实现类可直接在其中增改。
 */
public class SdpInputParams {

    private String localPath;// 本地文件目录
    private ListSelectedRowCollection selectRows;// 选中的数据
    private AddPacketProgress addPacketProgress;// 添加数据包任务的进度，可为 null
    private Map<String, Object> param = new HashMap<>();// 请求参数

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        this.selectRows = selectRows;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
