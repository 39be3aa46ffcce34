// Stand-in for the host platform's API (kd.bos.*): the "save and new" operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class SaveAndNew extends AbstractOperate {
	public SaveAndNew(String operateKey) {
		super(operateKey);
	}
}
