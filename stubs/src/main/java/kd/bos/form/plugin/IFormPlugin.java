// Stand-in for the Kingdee Cosmic platform: the events the platform sends to a form plug-in.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }
}
