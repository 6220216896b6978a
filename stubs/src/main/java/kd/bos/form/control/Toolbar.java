// Stand-in for the Kingdee Cosmic platform: a toolbar; its item clicks reach the item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    @Override
    public boolean fire(String type, JSONObject event) {
        if ("itemClick".equals(type)) {
            String item = event.getString("item");
            itemClickListeners.forEach(l -> l.itemClick(new ItemClickEvent(this, item, event.getString("operationKey"))));
            return !itemClickListeners.isEmpty();
        }
        return super.fire(type, event);
    }
}
