// Stand-in for the Kingdee Cosmic platform: the type of a data set column.
package kd.bos.algo;

public abstract class DataType {
}
