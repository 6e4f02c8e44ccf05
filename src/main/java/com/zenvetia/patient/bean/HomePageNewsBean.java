/*
 * Models a reply with a status, a message and a data object that holds a list of notice items.
 * Each item has a patient phone, notice type, doctor name, title and creation time. Nested static
 * classes follow the nesting of the data, and every field has a plain getter and setter.
 */
package com.zenvetia.patient.bean;

import java.util.List;

public class HomePageNewsBean {

    private String status;
    private NewsList data;
    /**
     * Typed Object, so it takes any value, and callers must check its type before use.
     */
    private Object message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public NewsList getData() {
        return data;
    }

    public void setData(NewsList data) {
        this.data = data;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public static class NewsList {
        /**
         * Stays null until set, and the getter returns this same list.
         */
        private List<News> noticeItemList;

        public List<News> getNoticeItemList() {
            return noticeItemList;
        }

        public void setNoticeItemList(List<News> noticeItemList) {
            this.noticeItemList = noticeItemList;
        }

        public static class News {

            private String patientPhone;
            private String sliderNoticeType;
            private String doctorName;
            /**
             * Typed Object, while the item's other text fields are Strings.
             */
            private Object titleName;
            /**
             * A long, and no unit is stated here.
             */
            private long createdAt;

            public String getPatientPhone() {
                return patientPhone;
            }

            public void setPatientPhone(String patientPhone) {
                this.patientPhone = patientPhone;
            }

            public String getSliderNoticeType() {
                return sliderNoticeType;
            }

            public void setSliderNoticeType(String sliderNoticeType) {
                this.sliderNoticeType = sliderNoticeType;
            }

            public String getDoctorName() {
                return doctorName;
            }

            public void setDoctorName(String doctorName) {
                this.doctorName = doctorName;
            }

            public Object getTitleName() {
                return titleName;
            }

            public void setTitleName(Object titleName) {
                this.titleName = titleName;
            }

            public long getCreatedAt() {
                return createdAt;
            }

            public void setCreatedAt(long createdAt) {
                this.createdAt = createdAt;
            }
        }
    }
}
