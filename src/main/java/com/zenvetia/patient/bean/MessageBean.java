package com.zenvetia.patient.bean;

/**
 * One chat message as sent to the doctor over signalling and saved to the server.
 */
public class MessageBean {
    private int patientId;
    private int doctorId;
    /**
     * 1 doctor, 2 patient.
     */
    private int sender;
    private long messageId;
    /**
     * 1 text, 2 picture.
     */
    private int messageType;
    private String content;
    private long time;
    /**
     * Picture info as MessageExtraBean JSON.
     */
    private String extra;

    public MessageBean(int patientId, int doctorId, int sender, long messageId, int messageType, String content, long time) {
        this.patientId = patientId;
        this.doctorId = doctorId;
        this.sender = sender;
        this.messageId = messageId;
        this.messageType = messageType;
        this.content = content;
        this.time = time;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
