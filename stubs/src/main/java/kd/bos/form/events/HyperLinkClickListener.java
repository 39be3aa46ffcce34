// Stand-in for the host platform's API (kd.bos.*): hears links in grid cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent e);
}
