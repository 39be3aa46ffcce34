// Stand-in for the host platform's API (kd.bos.*): the model of a tree list's tree.
package kd.bos.entity.datamodel;

public interface ITreeModel {
}
