// Stand-in for the host platform's API (kd.bos.*): the base of a design read from the metadata store.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
