// Stand-in for the Kingdee Cosmic platform: a graphic display property.
package kd.bos.nocode.property;

public interface INoCodeGraphicDisplayProp {
}
