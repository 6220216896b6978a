// Stand-in for the Kingdee Cosmic platform: a picture property.
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
