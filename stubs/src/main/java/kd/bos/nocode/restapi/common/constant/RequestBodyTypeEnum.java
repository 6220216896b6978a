// Stand-in for the Kingdee Cosmic platform: the body kinds of an API node's request.
package kd.bos.nocode.restapi.common.constant;

public enum RequestBodyTypeEnum {
    json, formData
}
