// Stand-in for the host platform's API: called before a reference field's picker opens.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
