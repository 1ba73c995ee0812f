// Stand-in for the host platform's API: the base of a form plug-in; the form runtime calls its hooks, which do nothing unless overridden.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.FormView;

public abstract class AbstractFormPlugin {
    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    /** Has the toolbars' item clicks passed to {@link #itemClick}. */
    public void addItemClickListeners(String... toolbarKeys) {
        // Ignores toolbarKeys, unlike the platform: every item click reaches itemClick.
        view.addItemClickListener(this);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
