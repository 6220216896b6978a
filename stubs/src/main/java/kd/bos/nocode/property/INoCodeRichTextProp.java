// Stand-in for the Kingdee Cosmic platform: a rich text property.
package kd.bos.nocode.property;

public interface INoCodeRichTextProp {
}
