/*
 * Carries the state of one run through the RiccWebApiService pipeline: the incoming parameter map,
 * a cancel flag that stops later steps, and the ApiResult handed back to the caller. Setters
 * return the same instance so calls can be chained. A fresh instance reports success until a step
 * replaces or changes its result.
 */
package kd.sys.ricc.common.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * api扩展参数类
 *
 */
public class ApiArgs {
    
    /** 单据数据数组 */
    private DynamicObject[] datas;
    /** api扩展参数 */
    private Map<String, Object> param;
	/** 是否中断后续操作 */
    private boolean isCancel = false;
    /** api执行消息 */
    private StringBuilder msg;
    private ApiResult result = new ApiResult();
	public ApiResult getResult() {
		return result;
	}
	public void setResult(ApiResult result) {
		this.result = result;
	}
	/** api扩展返回参数 */
    private Map<String, Object> returnData;
    /**
     * A new instance starts as successful, so a service that never sets a result still answers
     * with success.
     */
    public ApiArgs() {
    	result.setSuccess(true);
    }
    public DynamicObject[] getDatas() {
        return datas;
    }
    
    public ApiArgs setDatas(DynamicObject[] dynamicObjects) {
        this.datas = dynamicObjects;
        return this;
    }
    public boolean isCancel() {
        return isCancel;
    }
    
    public ApiArgs setCancel(boolean isCancel) {
        this.isCancel = isCancel;
        return this;
    }
    
    public StringBuilder getMsg() {
        return msg;
    }
    
    public ApiArgs setMsg(StringBuilder msg) {
        this.msg = msg;
        return this;
    }
    public Map<String, Object> getReturnData() {
        return returnData;
    }
    
    public ApiArgs setReturnData(Map<String, Object> data) {
        this.returnData = data;
        return this;
    }
    
    public Map<String, Object> getParam() {
        return param;
    }
    
    public ApiArgs setParam(Map<String, Object> param) {
        this.param = param;
        return this;
    }
    /**
     * Merges into the held map when there is one; otherwise it keeps the given map itself, not a
     * copy, so later merges write into the caller's map. Keys already present are overwritten by
     * the new map's values.
     */
    public ApiArgs addParam(Map<String, Object> param) {
        if(this.param != null){
        	this.param.putAll(param);
        }else{
        	this.param = param;
        }
        return this;
    }
}
