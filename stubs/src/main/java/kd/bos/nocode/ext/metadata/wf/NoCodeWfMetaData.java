// Stand-in for the Kingdee Cosmic platform: a no-code workflow model, its nodes and edges in one list of cells.
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.nocode.ext.metadata.wf.edges.NoCodeWfSequenceEdge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;

public class NoCodeWfMetaData {
    private String id;
    private String name;
    private String key;
    private boolean needPublishNewVersion;
    private String procInstId;
    private List<NoCodeWfGraphCell> cells = new ArrayList<>();
    private Map<String, Object> read;

    /** A new model: a start node joined to an end node, as a new process opens in the designer. */
    public NoCodeWfMetaData() {
        NoCodeWfNodeStart start = new NoCodeWfNodeStart();
        start.setId("StartSignalEvent1");
        start.setItemId("StartSignalEvent1");
        start.setName("开始");
        NoCodeWfNodeEnd end = new NoCodeWfNodeEnd();
        end.setId("EndNoneEvent1");
        end.setItemId("EndNoneEvent1");
        end.setName("结束");
        end.setParentId(start.getId());
        NoCodeWfSequenceEdge edge = new NoCodeWfSequenceEdge();
        edge.setId("SequenceFlow1");
        edge.setSource(start.getId());
        edge.setTarget(end.getId());
        cells.add(start);
        cells.add(edge);
        cells.add(end);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public boolean isNeedPublishNewVersion() { return needPublishNewVersion; }
    public void setNeedPublishNewVersion(boolean v) { this.needPublishNewVersion = v; }
    public String getProcInstId() { return procInstId; }
    public void setProcInstId(String procInstId) { this.procInstId = procInstId; }

    public List<NoCodeWfNode> getNodes() {
        return cells.stream().filter(c -> c instanceof NoCodeWfNode).map(c -> (NoCodeWfNode) c).collect(Collectors.toList());
    }

    public List<NoCodeWfEdge> getEdges() {
        return cells.stream().filter(c -> c instanceof NoCodeWfEdge).map(c -> (NoCodeWfEdge) c).collect(Collectors.toList());
    }

    List<NoCodeWfGraphCell> cells() { return cells; }
    void cells(List<NoCodeWfGraphCell> cells) { this.cells = cells; }
    Map<String, Object> read() { return read; }
    void read(Map<String, Object> map) { this.read = map; }
}
