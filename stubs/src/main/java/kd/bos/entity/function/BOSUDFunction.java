// Stand-in for the Kingdee Cosmic platform: a user-defined expression function.
package kd.bos.entity.function;

public interface BOSUDFunction {
    String getName();
}
