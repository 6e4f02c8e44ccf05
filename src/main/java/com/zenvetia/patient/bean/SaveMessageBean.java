package com.zenvetia.patient.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * The chat messages after lastMessageId, sent to the server to be saved.
 */
public class SaveMessageBean {
    private long lastMessageId;
    private int patientId;
    private int doctorId;
    /**
     * Saved as a video-call record.
     */
    private boolean isTalking;
    private List<MessageBean> messageList;

    public SaveMessageBean(long lastMessageId, int patientId, int doctorId, boolean isTalking, List<MessageBean> messageList) {
        this.lastMessageId = lastMessageId;
        this.patientId = patientId;
        this.doctorId = doctorId;
        this.isTalking = isTalking;
        this.messageList = messageList;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
