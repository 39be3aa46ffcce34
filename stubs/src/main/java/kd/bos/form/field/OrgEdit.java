// Stand-in for the host platform's API (kd.bos.*): an organisation field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
