// Stand-in for the Kingdee Cosmic platform: message channels; the message center (MC) is always on.
package kd.bos.message.api;

public enum MessageChannels {
    MC("messagecenter"), SMS("sms"), EMAIL("email");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
