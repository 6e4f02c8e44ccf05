/*
 * Holds a flat list under data. Each entry keeps the server's numeric messageId and time. sender
 * is an int, while ChatBean.type is a String ("1" doctor, "2" patient), so moving a row into
 * ChatBean needs a conversion.
 */
package com.zenvetia.patient.bean;

import java.util.List;

/**
 * Chat messages after a given message id.
 */
public class GetUnSaveMessageListBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private long messageId;
        private long time;
        /**
         * 1 doctor, 2 patient.
         */
        private int sender;
        private int messageType;
        private String content;

        public long getMessageId() {
            return messageId;
        }

        public long getTime() {
            return time;
        }

        public int getSender() {
            return sender;
        }

        public int getMessageType() {
            return messageType;
        }

        public String getContent() {
            return content;
        }
    }
}
