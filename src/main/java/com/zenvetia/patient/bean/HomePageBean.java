/*
 * Holds the home page response. data wraps one HomePage with six DoctorBean slots, one featured
 * Article and a list of helper articles. Nothing here sets defaults, so any slot is null when the
 * response leaves it out. DoctorBean has setters beside its getters, so it can also be filled in
 * code and not only from the response. AppContext.doctorCache and AppContext.currentDoctor hold
 * DoctorBean values.
 */
package com.zenvetia.patient.bean;

import java.util.List;

/**
 * Home page data: the doctor cards, the articles and the unread count.
 */
public class HomePageBean {
    private HomePage data;

    public HomePage getData() {
        return data;
    }

    public static class HomePage {
        /**
         * Unread consultation messages, "0" when none.
         */
        private String unreadTreatMsgs;
        private DoctorBean firstDoctor;
        private DoctorBean attendingDoctor;
        private DoctorBean appointment;
        private DoctorBean firstPsychologist;
        private DoctorBean lastPsychologist;
        private DoctorBean psychologistAppointment;
        private Article article;
        private List<Article> zenvetiaHelperArticle;

        /**
         * Returned as a String, so callers compare it with "0" or parse it. A missing value gives
         * null, not "0".
         */
        public String getUnreadTreatMsgs() {
            return unreadTreatMsgs;
        }

        public DoctorBean getFirstDoctor() {
            return firstDoctor;
        }

        public DoctorBean getAttendingDoctor() {
            return attendingDoctor;
        }

        public DoctorBean getAppointment() {
            return appointment;
        }

        public DoctorBean getFirstPsychologist() {
            return firstPsychologist;
        }

        public DoctorBean getLastPsychologist() {
            return lastPsychologist;
        }

        public DoctorBean getPsychologistAppointment() {
            return psychologistAppointment;
        }

        public Article getArticle() {
            return article;
        }

        /**
         * The list is null, not empty, when the response leaves it out.
         */
        public List<Article> getZenvetiaHelperArticle() {
            return zenvetiaHelperArticle;
        }

        public static class DoctorBean {
            private int id;
            /**
             * doctorId is a String, while id is an int. AppContext.doctorCache is keyed by doctor
             * id.
             */
            private String doctorId;
            private String name;
            private String headImage;
            /**
             * Also the doctor's Agora account.
             */
            private String phone;
            private String jobTitle;
            private String hospitalName;
            private String departmentName;
            /**
             * labels is one String, not a list, unlike the List<String> labels in
             * GetDiseaseInfoBean.
             */
            private String labels;
            private String jobExperience;
            private String docInfo;

            public void setId(int id) {
                this.id = id;
            }

            public String getDoctorId() {
                return doctorId;
            }

            public void setDoctorId(String doctorId) {
                this.doctorId = doctorId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getHeadImage() {
                return headImage;
            }

            public void setHeadImage(String headImage) {
                this.headImage = headImage;
            }

            /**
             * SignalCallback compares an incoming message's account with this value and, on a
             * match, titles the notification with getName. For the match to work, phone must equal
             * the doctor's Agora account.
             */
            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getJobTitle() {
                return jobTitle;
            }

            public String getHospitalName() {
                return hospitalName;
            }

            public String getDepartmentName() {
                return departmentName;
            }

            public String getLabels() {
                return labels;
            }

            public String getJobExperience() {
                return jobExperience;
            }

            public String getDocInfo() {
                return docInfo;
            }
        }

        public static class Article {
            private String title;
            private String desc;
            /**
             * num is an int, so it cannot be null and defaults to 0 when the response leaves it
             * out.
             */
            private int num;
            private String imageUrl;
            /**
             * Route appended to the base address, e.g. "#/...".
             */
            private String destUrl;

            public String getTitle() {
                return title;
            }

            public String getDesc() {
                return desc;
            }

            public int getNum() {
                return num;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public String getDestUrl() {
                return destUrl;
            }
        }
    }
}
