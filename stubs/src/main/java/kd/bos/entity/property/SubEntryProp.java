// Stand-in for the host platform's API (kd.bos.*): an entry inside an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
