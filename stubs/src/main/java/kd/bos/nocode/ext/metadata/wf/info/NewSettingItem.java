// Stand-in for the Kingdee Cosmic platform: a field assignment of a new-record workflow node.
package kd.bos.nocode.ext.metadata.wf.info;

public class NewSettingItem extends SettingItem {
}
