// Stand-in for the host platform's API (kd.bos.*): an assistant-data reference.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
