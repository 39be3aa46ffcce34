// Stand-in for the host platform's API (kd.bos.*).
package kd.bos.form.control;

public class Button extends Control {
}
