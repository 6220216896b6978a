// Stand-in for the Kingdee Cosmic platform: a text column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
}
