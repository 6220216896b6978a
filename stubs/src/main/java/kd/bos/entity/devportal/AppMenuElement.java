// Stand-in for the Kingdee Cosmic platform: a menu of an app, opening one form.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
    private final String formId;
    private LocaleString name;

    public AppMenuElement(String formId, LocaleString name) {
        this.formId = formId;
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
