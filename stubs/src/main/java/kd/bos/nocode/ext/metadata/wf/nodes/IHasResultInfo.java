// Stand-in for the Kingdee Cosmic platform: a workflow node whose result is one record or many.
package kd.bos.nocode.ext.metadata.wf.nodes;

public interface IHasResultInfo {
    boolean isMulti();
}
