// Stand-in for the host platform's API (kd.bos.*): the counts and messages of one Excel import. A plain
// bean, so that it survives a JSON round trip.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
	private int total;
	private int failed;
	private List<String> messages = new ArrayList<>();

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("total ").append(total).append(", failed ").append(failed);
		for (String m : messages) {
			sb.append('\n').append(m);
		}
		return sb.toString();
	}
}
