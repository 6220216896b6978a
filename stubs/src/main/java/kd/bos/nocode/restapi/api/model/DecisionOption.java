// Stand-in for the Kingdee Cosmic platform: a decision (approve, reject ...) offered by an approval node.
package kd.bos.nocode.restapi.api.model;

public class DecisionOption {
    private String number;
    private String name;
    private boolean sendMessage;
    private String message;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isSendMessage() { return sendMessage; }
    public void setSendMessage(boolean sendMessage) { this.sendMessage = sendMessage; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
