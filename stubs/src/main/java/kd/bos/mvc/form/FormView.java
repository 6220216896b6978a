// Stand-in for the Kingdee Cosmic platform: a form's view: controls, page cache, status, plug-ins; what it sends goes to the client log.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillOperations;
import kd.bos.stub.ClientLog;

public class FormView implements IFormView {
    /** Control classes by key, for keys a form holds on every page. */
    public static final Map<String, Class<? extends Control>> DEFAULT_TYPES = new HashMap<>();
    /** Opens a form that a view shows (set by the host). */
    public static BiConsumer<FormView, FormShowParameter> opener = (parent, p) -> { };

    static {
        DEFAULT_TYPES.put("tbmain", Toolbar.class);
    }

    private final FormShowParameter parameter;
    private final IFormView parentView;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new HashMap<>(DEFAULT_TYPES);
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private OperationStatus status;
    private IDataModel model;

    public FormView(FormShowParameter parameter, IFormView parentView) {
        this.parameter = parameter;
        this.parentView = parentView;
        this.status = parameter.getStatus();
        services.put(IClientViewProxy.class, new ClientViewProxy(parameter.getPageId()));
        SessionManager.getCurrent().register(this);
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setControlType(String key, Class<? extends Control> type) {
        controlTypes.put(key, type);
    }

    public <T> void putService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** A control the form already holds, or null. */
    public Control findControl(String key) {
        return controls.get(key);
    }

    private void send(String kind, Object... pairs) {
        ClientLog.add(getPageId(), kind, pairs);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            if (!controlTypes.containsKey(key)) {
                plugins.forEach(p -> p.onGetControl(args));
            }
            try {
                c = args.getControl() != null ? args.getControl()
                        : controlTypes.getOrDefault(key, Button.class).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        send("status", "status", status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        send("visible", "value", visible, "keys", Arrays.asList(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        send("enable", "value", enable, "keys", Arrays.asList(keys));
    }

    @Override
    public void showSuccessNotification(String msg) {
        send("notification", "type", "success", "message", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        send("notification", "type", "error", "message", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        send("notification", "type", "tip", "message", msg);
    }

    @Override
    public void showMessage(String msg) {
        send("message", "message", msg);
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        send("showForm", "formId", p.getFormId(), "pageId", p.getPageId(), "status", p.getStatus(),
                "showType", p.getOpenStyle().getShowType(), "targetKey", p.getOpenStyle().getTargetKey(),
                "params", p.getCustomParams(), "hasRight", p.isHasRight());
        opener.accept(this, p);
    }

    @Override
    public void openUrl(String url) {
        send("openUrl", "url", url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        send("clientCommand", "command", command, "args", Arrays.asList(args));
    }

    @Override
    public void sendFormAction(IFormView view) {
        send("sendFormAction", "of", view.getPageId());
    }

    @Override
    public void updateView() {
        send("updateView", "data", model == null || !model.isDataLoaded() ? null : model.getDataEntity().toMap());
    }

    @Override
    public void cacheFormShowParameter() {
        // the show parameter is this object: nothing to copy
    }

    @Override
    public void close() {
        send("close");
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), null));
        }
    }

    /** The model set for the form, else new data of the form's entity. */
    @Override
    public IDataModel getModel() {
        if (model == null) {
            model = new BillModel(getFormId(), null);
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return BillOperations.invoke(this, opKey);
    }
}
