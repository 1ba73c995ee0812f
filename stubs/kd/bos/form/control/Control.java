// Stand-in for the host platform's API: a control on a form, bound to a field; the view hands it out by the field's key.
package kd.bos.form.control;

public class Control {
}
