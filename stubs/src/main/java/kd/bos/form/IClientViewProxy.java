// Stand-in for the host platform's API (kd.bos.*): what a form sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
	void setEntryProperty(String key, String property, Object value);

	void setFieldProperty(String key, String property, Object value);

	void invokeControlMethod(String key, String method, Object... args);
}
