// Stand-in for the host platform's API (kd.bos.*): hears a base data field's detail about to open.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
	void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
