// Stand-in for the Kingdee Cosmic platform: workflow services (node macros are not served by this stand-in yet).
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.workflow.api.model.NodeMacro;

public final class NoCodeWorkflowServiceHelper {
    private NoCodeWorkflowServiceHelper() {
    }

    public static List<NodeMacro> getNodeMacros(String modelJson, String macroType) {
        throw new UnsupportedOperationException("NoCodeWorkflowServiceHelper.getNodeMacros is not served by this stand-in yet");
    }

    public static List<NodeMacro> getNodeMacros(String flowType, String json, String macroType) {
        throw new UnsupportedOperationException("NoCodeWorkflowServiceHelper.getNodeMacros is not served by this stand-in yet");
    }
}
