// Stand-in for the Kingdee Cosmic platform: a list of data rows (entry rows or query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
