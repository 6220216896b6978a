// Stand-in for the Kingdee Cosmic platform: one page of a query: rows, paging and the total.
package kd.bos.nocode.restapi.api.result;

import java.util.List;
import java.util.Map;

public class RestApiQueryResult {
    private List<Map<String, Object>> rows;
    private boolean lastPage;
    private int pageNo;
    private int pageSize;
    private int totalCount;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
