// Stand-in for the host platform's API (kd.bos.*): the design-time description of an entry column.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
