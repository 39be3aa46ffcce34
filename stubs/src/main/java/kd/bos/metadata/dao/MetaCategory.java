// Stand-in for the host platform's API (kd.bos.*): the kinds of design in the metadata store.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form
}
