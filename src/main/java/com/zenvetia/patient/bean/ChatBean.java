package com.zenvetia.patient.bean;

/**
 * One row of the chat, also kept as JSON in the local chat history.
 */
public class ChatBean {
    private String id;
    private String time;
    /**
     * "0" system, "1" doctor, "2" patient.
     */
    private String type;
    /**
     * "1" text, "2" picture, "110" system link.
     */
    private String messageType;
    /**
     * Text, picture address, or the local file path while localMsg is true.
     */
    private String content;
    /**
     * Picture info as MessageExtraBean JSON.
     */
    private String remark;
    private boolean localMsg;
    private boolean sendError;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isLocalMsg() {
        return localMsg;
    }

    public void setLocalMsg(boolean localMsg) {
        this.localMsg = localMsg;
    }

    public boolean isSendError() {
        return sendError;
    }

    public void setSendError(boolean sendError) {
        this.sendError = sendError;
    }
}
