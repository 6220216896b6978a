// Stand-in for the Kingdee Cosmic platform: an attachment property.
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
