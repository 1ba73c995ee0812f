// Stand-in for the host platform's form runtime: an open form with its plug-ins; the host passes user actions to it.
package kd.bos.mvc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormView implements IFormView {
    private final DynamicObjectType type;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PrintStream out;

    /** Opens the form and binds the plug-ins as the host does: each gets the view, then registerListener. */
    public FormView(String formId, PrintStream out, AbstractFormPlugin... formPlugins) {
        this.type = MetadataServiceHelper.getDataEntityType(formId);
        this.model = new FormDataModel(type, this);
        this.out = out;
        for (AbstractFormPlugin plugin : formPlugins) {
            plugin.setView(this);
            plugins.add(plugin);
        }
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
    }

    /** A new bill with the metadata's defaults, then afterCreateNewData. */
    public void createNewData() {
        DynamicObject data = new DynamicObject(type);
        type.getDefaults().forEach(data::set);
        model.setDataEntity(data);
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
    }

    /** Opens a saved bill. */
    public void load(Object pk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, type);
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        model.setDataEntity(data);
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            DynamicProperty p = model.property(k);
            return p.getRefEntity() != null && !p.isReference() ? new MulBasedataEdit() : new Control();
        });
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        itemClickListeners.add(plugin);
    }

    void propertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    public void click(String itemKey) {
        itemClickListeners.forEach(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
    }

    public void afterDoOperation(String operateKey) {
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey)));
    }

    /** What the picker of a reference field on an entry row offers, after its listeners have set their filters. */
    public DynamicObject[] showPicker(String key, int row) {
        ListShowParameter parameter = new ListShowParameter();
        Control control = getControl(key);
        if (control instanceof MulBasedataEdit) {
            ((MulBasedataEdit) control).fireBeforeF7Select(new BeforeF7SelectEvent(control, row, parameter));
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return BusinessDataServiceHelper.load(model.property(key).getRefEntity(), "id", filters.toArray(new QFilter[0]));
    }

    /** Shows the bill: its header fields, then each entry row. */
    @Override
    public void updateView() {
        // Prints the bill and each entry row as text to the stream given to the constructor, where
        // the platform's view instead sends the changed data to the client page.
        DynamicObject data = model.getDataEntity();
        out.println("bill " + data);
        for (String entry : type.getEntries().keySet()) {
            for (int i = 0; i < model.getEntryEntity(entry).size(); i++) {
                out.println("  " + entry + "[" + i + "] " + model.getEntryEntity(entry).get(i));
            }
        }
    }
}
