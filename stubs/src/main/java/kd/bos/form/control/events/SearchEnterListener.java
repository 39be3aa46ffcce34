// Stand-in for the host platform's API (kd.bos.*): hears a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	void search(SearchEnterEvent e);
}
