// Stand-in for the Kingdee Cosmic platform: the HTTP methods an API node may use.
package kd.bos.nocode.restapi.common.constant;

public enum HttpMethodEnum {
    GET, POST
}
