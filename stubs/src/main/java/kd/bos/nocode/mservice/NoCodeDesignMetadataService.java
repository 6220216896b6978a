// Stand-in for the Kingdee Cosmic platform: the designer metadata service (reached by name through DispatchApiServiceHelper).
package kd.bos.nocode.mservice;

public class NoCodeDesignMetadataService {
}
