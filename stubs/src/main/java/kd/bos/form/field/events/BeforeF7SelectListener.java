// Stand-in for the host platform's API (kd.bos.*): hears a base data field's picker about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
