// The host example: plays the Kingdee Cosmic platform's part for one plug-in, from a scenario file.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.stub.ClientLog;
import kd.bos.stub.Store;

/**
 * Reads a scenario (context, seed, open, events), opens the plug-in's form, delivers each event through the
 * listeners the plug-in registered, and gives one JSON line for each thing a view sent to the client.
 */
public final class NoCodeHost {
    /**
     * Records in the order they were produced, each already tagged with the step it belongs to.
     */
    private final List<JSONObject> out = new ArrayList<>();
    private final List<FormView> views = new ArrayList<>();
    /**
     * Stack of the steps now running; a step that starts inside another, such as a child form
     * opened during an event, pushes its own name on top.
     */
    private final Deque<String> steps = new ArrayDeque<>();
    /**
     * Index in views of the form named by "open". Pages from "pages" are opened first and take the
     * indices below it.
     */
    private int main;

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (JSONObject line : run(JSON.parseObject(text))) {
            System.out.println(line(line));
        }
    }

    /** One JSON line for a record; what JSON cannot hold is given as its text. */
    public static String line(JSONObject record) {
        try {
            // Repeated objects are written out in full instead of as "$ref" references. A record
            // that fastjson cannot write throws, and its toString is given instead.
            return JSON.toJSONString(record, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            return String.valueOf(record);
        }
    }

    /** Runs a scenario; the records of what the views sent, each with the step it came from. */
    public static List<JSONObject> run(JSONObject scenario) {
        NoCodeHost host = new NoCodeHost();
        // Global state is reset for each run; draining the client log drops anything a previous
        // run left in it.
        RequestContext.set(scenario.getJSONObject("context"));
        Store.reset(scenario.getJSONObject("seed"));
        SessionManager.getCurrent().clear();
        ClientLog.drain();
        // Forms the platform opens itself come through here with their parent and no scenario
        // entry, so they use the seed's plug-in and controls.
        FormView.opener = (parent, p) -> host.open(p, parent, null);
        JSONArray pages = scenario.getJSONArray("pages");
        for (int i = 0; pages != null && i < pages.size(); i++) {
            // a page already open in the session (a parent bill, a designer page): a bill view without plug-in
            NoCodeBillShowParameter bp = new NoCodeBillShowParameter();
            bp.setFormId(pages.getJSONObject(i).getString("formId"));
            bp.setPageId(pages.getJSONObject(i).getString("pageId"));
            bp.setPkId(pages.getJSONObject(i).get("pkId"));
            host.open(bp, null, null);
        }
        JSONObject open = scenario.getJSONObject("open");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(open.getString("formId"));
        if (open.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        if (open.containsKey("params")) {
            p.getCustomParams().putAll(open.getJSONObject("params"));
        }
        // Taken before open adds the main view, so it is exactly the index that view gets.
        host.main = host.views.size();
        host.open(p, SessionManager.getCurrent().getView(open.getString("parent")), open);
        JSONArray events = scenario.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject ev = events.getJSONObject(i);
            host.step("event " + i + " " + ev.getString("type") + " " + ev.getString("key"), () -> host.deliver(ev));
        }
        return host.out;
    }

    /** Opens a form with the plug-in that the scenario or the form's seed names, as the platform does. */
    private void open(FormShowParameter p, IFormView parent, JSONObject open) {
        // A child opened by the platform gets a JSON round-trip copy of its custom params, so it
        // does not share the map its parent filled.
        if (parent != null && open == null) {
            p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        }
        JSONObject form = Store.form(p.getFormId());
        // For the main form, the scenario's entry decides alone: if it names no plug-in, none is
        // used, even when the seed names one.
        String plugin = open != null ? open.getString("plugin") : form == null ? null : form.getString("plugin");
        FormView view = new FormView(p, parent);
        views.add(view);
        if (p instanceof NoCodeBillShowParameter) {
            // a bill: its model over the row of the pk (new data without one; a copy of it for "iscopy")
            BillModel model = new BillModel(p.getFormId(), ((NoCodeBillShowParameter) p).getPkId());
            // Only a Boolean true makes a copy; the string "true" does not.
            if (Boolean.TRUE.equals(p.getCustomParam("iscopy"))) {
                model.copyData();
            }
            view.setModel(model);
            view.putService(FormViewPluginProxy.class, new BillViewPluginProxy(view.getPlugins()));
            // This is logged before any step has started, so the next step records it under the
            // enclosing step, or under step null at top level.
            ClientLog.add(view.getPageId(), "bindData", "status", p.getStatus(), "data", model.isDataLoaded() ? model.getDataEntity().toMap() : null);
        }
        JSONObject controls = open != null ? open.getJSONObject("controls") : form == null ? null : form.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                // A class that is not a Control fails here with ClassCastException.
                view.setControlType(c.getKey(), forName(String.valueOf(c.getValue())).asSubclass(Control.class));
            }
        }
        // A view without a plug-in stays registered but has no lifecycle steps.
        if (plugin == null) {
            return;
        }
        IFormPlugin pl;
        try {
            // The plug-in needs an accessible no-arg constructor; reflection failures are rethrown
            // unchecked.
            pl = (IFormPlugin) forName(plugin).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.addPlugin(pl);
        EventObject e = new EventObject(view);
        String f = p.getFormId();
        // Each phase is its own step, so an exception in one is recorded and the later phases
        // still run.
        step(f + " registerListener", () -> pl.registerListener(e));
        step(f + " initialize", pl::initialize);
        // afterCreateNewData runs only for plug-in classes whose name contains "Designer".
        if (plugin.contains("Designer")) {
            step(f + " afterCreateNewData", () -> pl.afterCreateNewData(e));
        }
        step(f + " beforeBindData", () -> pl.beforeBindData(e));
        step(f + " afterBindData", () -> pl.afterBindData(e));
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Delivers one client event: to the control named by key, or to the plug-in for form-level events. */
    private void deliver(JSONObject ev) {
        // Cleared before every event, so each event starts with an empty thread cache.
        ThreadCache.clear();
        FormView view = views.get(main);
        String form = ev.getString("form");
        // The loop does not stop at a match, so the last view with that formId wins; without
        // "form", the event goes to the main view.
        for (FormView v : views) {
            if (form != null && form.equals(v.getFormId())) {
                view = v;
            }
        }
        String type = ev.getString("type");
        String key = ev.getString("key");
        // Every event needs a type; switching on a null type throws, and step records that as an
        // exception.
        switch (type) {
            case "customEvent":
                for (IFormPlugin p : view.getPlugins()) {
                    p.customEvent(new CustomEventArgs(view, key, ev.getString("eventName"), ev.getString("eventArgs")));
                }
                break;
            case "close":
                view.close();
                break;
            case "setValue":
                view.getModel().setValue(key, ev.get("value"));
                break;
            default:
                // a control the form holds, else the one the plug-ins build for the key (business buttons)
                Control c = view.findControl(key) != null ? view.findControl(key) : view.getControl(key);
                // A key that matches no control drops the event without a record.
                if (c != null) {
                    c.fire(type, ev);
                }
        }
    }

    /** Runs one step; then takes what the views sent, and any exception, as records of that step. */
    private void step(String name, Runnable r) {
        JSONObject error = null;
        // Whatever was sent before this step, such as bindData during open, belongs to the
        // enclosing step.
        for (JSONObject sent : ClientLog.drain()) {
            out.add(withStep(steps.peek(), sent));
        }
        steps.push(name);
        try {
            r.run();
        } catch (RuntimeException | Error e) {
            error = new JSONObject(true);
            error.put("kind", "exception");
            error.put("type", e.getClass().getName());
            error.put("message", e.getMessage());
        }
        for (JSONObject sent : ClientLog.drain()) {
            out.add(withStep(name, sent));
        }
        // The exception record is added after the output the step sent before failing.
        steps.pop();
        if (error != null) {
            out.add(withStep(name, error));
        }
    }

    private static JSONObject withStep(String step, JSONObject record) {
        // An ordered object, so "step" is written first.
        JSONObject j = new JSONObject(true);
        j.put("step", step);
        // A record with its own "step" key replaces the tag.
        j.putAll(record);
        return j;
    }
}
