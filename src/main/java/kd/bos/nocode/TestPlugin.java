/*
 * Form plugin that, when either of two buttons or a toolbar item is clicked, loads records
 * matching a filter on a referenced entity's field and shows the loaded records as JSON in a
 * success notification.
 */
package kd.bos.nocode;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TestPlugin extends AbstractFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these two button keys reach click(); the toolbar key is routed to itemClick()
		// instead.
		this.addClickListeners("btntest", "buttonap");
		this.addItemClickListeners("tbmain");
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The filter path goes through the reference field nc_oy4e60ibne, so it filters on the
		// referenced record's nc_fbjddywqxm, keeping only rows where it equals "a".
		QFilter[] oFilters = new QFilter[]{ new QFilter("nc_oy4e60ibne.nc_fbjddywqxm", "=", "a")};
		// Each reference is selected both by itself and by its subfields, so the loaded objects
		// carry the referenced id and values that then appear in the JSON.
		DynamicObject[] oUserData = BusinessDataServiceHelper.load("1728890188496802816", "id, nc_qnjsxxw3da, nc_oy4e60ibne, nc_oy4e60ibne.id, nc_oy4e60ibne.nc_fbjddywqxm, nc_ylkynaqwen, nc_ylkynaqwen.id, nc_ylkynaqwen.name", oFilters, null);
		if (oUserData != null) {
			this.getView().showSuccessNotification(SerializationUtils.toJsonString(oUserData));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
//获取跨表实体中字段的值
		QFilter[] oFilters = new QFilter[]{ new QFilter("refbillfield.billno", "=", "a")};
		// Same pattern against entity 9008222: filter and select through refbillfield to read the
		// referenced bill's billno.
		DynamicObject[] oUserData = BusinessDataServiceHelper.load("9008222", "billno, refbillfield, refbillfield.id, refbillfield.billno", oFilters, null);
		if (oUserData != null) {
			this.getView().showSuccessNotification(SerializationUtils.toJsonString(oUserData));
		}
	}
}
