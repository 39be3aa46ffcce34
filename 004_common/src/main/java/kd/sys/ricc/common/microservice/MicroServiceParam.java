/*
 * Plain bean that names a microservice target by cloud, app, service and method, and carries the
 * single map of arguments for that method. All fields start as null, and setters store references
 * as given; toString prints only the four name fields.
 */
package kd.sys.ricc.common.microservice;

import java.util.Map;

/**
 * 微服务调用参数：云、应用、服务、方法及传给方法的参数
 */
public class MicroServiceParam {

    private String cloudNumber;
    private String appNumber;
    private String serviceName;
    private String methodName;
    /**
     * Stored by reference: the getter returns this same map, so changes the caller makes after
     * setParas are visible here.
     */
    private Map<String, Object> paras;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * 微服务方法（如 exportPacket(Map)）只有一个 Map 参数；作为可变参数传递时整个 Map 就是唯一的参数
     */
    public Map<String, Object> getParas() {
        return paras;
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }

    @Override
    public String toString() {
        // The parameter map is not printed: it can hold whole row lists or file bytes.
        return "MicroServiceParam{cloudNumber=" + cloudNumber + ", appNumber=" + appNumber + ", serviceName="
            + serviceName + ", methodName=" + methodName + "}";
    }
}
