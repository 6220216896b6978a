// Stand-in for the Kingdee Cosmic platform: a field whose attachments live in their own table.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
