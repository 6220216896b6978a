// Stand-in for the Kingdee Cosmic platform: the no-code REST wrapper (reached by name through DispatchApiServiceHelper).
package kd.bos.nocode.restapi;

public class RestApiWrap {
}
