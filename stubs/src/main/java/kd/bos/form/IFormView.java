// Stand-in for the Kingdee Cosmic platform: a form's server-side view.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showMessage(String msg);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void executeClientCommand(String command, Object... args);

    void sendFormAction(IFormView view);

    void updateView();

    void cacheFormShowParameter();

    void close();

    IDataModel getModel();

    OperationResult invokeOperation(String opKey);
}
