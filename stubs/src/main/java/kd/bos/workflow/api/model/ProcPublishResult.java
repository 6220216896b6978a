// Stand-in for the Kingdee Cosmic platform: the outcome of publishing a workflow process model.
package kd.bos.workflow.api.model;

import java.util.ArrayList;
import java.util.List;

public class ProcPublishResult {
    private boolean success;
    private List<ValidateResultItem> validateResult = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<ValidateResultItem> getValidateResult() { return validateResult; }
    public void setValidateResult(List<ValidateResultItem> validateResult) { this.validateResult = validateResult; }
}
