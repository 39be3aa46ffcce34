// Stand-in for the host platform's API (kd.bos.*): an operation with a server side.
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
	public AbstractOperate(String operateKey) {
		super(operateKey);
	}
}
