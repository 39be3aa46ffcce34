// Stand-in for the host platform's API (kd.bos.*): a column of a list.
package kd.bos.list;

public interface IListColumn {
	String getListFieldKey();
}
