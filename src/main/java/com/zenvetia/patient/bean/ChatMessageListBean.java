/*
 * Holds the message list response. data carries two lists of ChatMessage: notices in msgInfoList
 * and the last message of each doctor chat in lastChatMessageList. ChatMessage covers both kinds
 * of row, so a notice fills only the notice fields and a chat row only the doctor-chat fields.
 * Every other field keeps its default, which is null, 0 or false.
 */
package com.zenvetia.patient.bean;

import java.util.List;

/**
 * The patient's newest messages: system notices and the last message of each doctor chat.
 */
public class ChatMessageListBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Nothing here initializes these lists, so either one is null when the response leaves it
         * out.
         */
        private List<ChatMessage> msgInfoList;
        private List<ChatMessage> lastChatMessageList;

        public List<ChatMessage> getMsgInfoList() {
            return msgInfoList;
        }

        public List<ChatMessage> getLastChatMessageList() {
            return lastChatMessageList;
        }

        /**
         * Which fields hold data depends on type. Types 1 and 2 use msgId through read, and type 3
         * uses doctorId through hasRead.
         */
        public static class ChatMessage {
            /**
             * Set on the client: 1 system notice, 2 fee notice, 3 doctor chat.
             */
            private int type;

            // notice
            private String msgId;
            private String msgCode;
            private String context;
            private long createdAt;
            /**
             * read is a notice's read flag and hasRead is a doctor chat's. Code that handles mixed
             * rows must check type before it chooses one of the two.
             */
            private boolean read;

            // doctor chat
            private int doctorId;
            private String name;
            private String headImage;
            private String jobTitle;
            private String content;
            private long time;
            /**
             * "P" when the patient sent it.
             */
            private String sender;
            private boolean hasRead;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getMsgId() {
                return msgId;
            }

            public String getMsgCode() {
                return msgCode;
            }

            public String getContext() {
                return context;
            }

            public long getCreatedAt() {
                return createdAt;
            }

            public boolean getRead() {
                return read;
            }

            public int getDoctorId() {
                return doctorId;
            }

            public String getName() {
                return name;
            }

            public String getHeadImage() {
                return headImage;
            }

            public String getJobTitle() {
                return jobTitle;
            }

            public String getContent() {
                return content;
            }

            public long getTime() {
                return time;
            }

            public String getSender() {
                return sender;
            }

            public boolean isHasRead() {
                return hasRead;
            }
        }
    }
}
