// Stand-in for the Kingdee Cosmic platform: a function expressions may call.
package kd.bos.entity.function;

public interface BOSUDFunction {
    String getName();
}
