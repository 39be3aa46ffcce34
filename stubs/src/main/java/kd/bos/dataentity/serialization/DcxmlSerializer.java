// Stand-in for the host platform's API (kd.bos.*): reads designer exports back into their objects. The
// binder names the class the text holds; the stand-in designers write that class as JSON.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DcxmlSerializer {
	private final Object binder;
	private boolean ignorePk;

	public DcxmlSerializer(Object binder) {
		this.binder = binder;
	}

	public void setColloctionIgnorePKValue(boolean ignorePk) {
		this.ignorePk = ignorePk;
	}

	public boolean isColloctionIgnorePKValue() {
		return ignorePk;
	}

	public Object deserializeFromString(String text, Object target) {
		if (binder instanceof Class) {
			return JSON.parseObject(text, (Class<?>) binder);
		}
		return JSON.parse(text);
	}
}
