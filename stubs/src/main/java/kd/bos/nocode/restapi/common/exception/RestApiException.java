// Stand-in for the Kingdee Cosmic platform: an error of the no-code REST layer.
package kd.bos.nocode.restapi.common.exception;

public class RestApiException extends RuntimeException {
    public RestApiException(String message) {
        super(message);
    }
}
