// Stand-in for the host platform's API (kd.bos.*): a transaction scope. The stand-in store and H2
// commit each statement; a rollback mark is kept and reported, not undone.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	public boolean isRollback() {
		return rollback;
	}

	@Override
	public void close() {
	}
}
