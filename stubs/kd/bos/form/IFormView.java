// Stand-in for the host platform's API: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    Control getControl(String key);

    void updateView();
}
