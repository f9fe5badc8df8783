/*
 * A plain bean with one string property, the command id, which is read and written through its
 * getter and setter.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * Base of the command beans that SensorCmdManager returns as JSON; messageId is the command's id
 * (e.g. "84"), written by fastjson through its getter.
 */
public class ResponseBean {

    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
