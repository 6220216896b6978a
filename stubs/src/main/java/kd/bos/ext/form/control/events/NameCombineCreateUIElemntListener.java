// Stand-in for the Kingdee Cosmic platform: a designer element-creation listener (name combine fields); no creation events reach it here.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;

public class NameCombineCreateUIElemntListener {
    private final IFormView view;

    public NameCombineCreateUIElemntListener(IFormView view) {
        this.view = view;
    }
}
