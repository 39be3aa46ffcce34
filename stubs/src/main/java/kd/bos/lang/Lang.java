// Stand-in for the host platform's API (kd.bos.*): the user's language.
package kd.bos.lang;

public enum Lang {
	zh_CN, en_US;

	/**
	 * Always zh_CN in this stub, unlike the platform, which gives the current user's language.
	 */
	public static Lang get() {
		return zh_CN;
	}
}
