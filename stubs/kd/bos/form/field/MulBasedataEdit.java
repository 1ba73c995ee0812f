// Stand-in for the host platform's API: a multi-select reference field; its picker asks the listeners for filters first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MulBasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        listeners.forEach(l -> l.beforeF7Select(evt));
    }
}
