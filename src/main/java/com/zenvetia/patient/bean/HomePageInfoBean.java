/*
 * Only the nested RecommendDoctorsBean carries fields. HomePageInfoBean and DataBean are empty and
 * only keep the nesting path. Its setters let code build an entry by hand, and getDoctorName is
 * its only getter.
 */
package com.zenvetia.patient.bean;

/**
 * Home page info; only its recommended-doctor entry is used, to name a shared doctor.
 */
public class HomePageInfoBean {

    public static class DataBean {

        public static class RecommendDoctorsBean {
            private String doctorId;
            private String doctorName;
            private String headImage;

            public void setDoctorId(String doctorId) {
                this.doctorId = doctorId;
            }

            public String getDoctorName() {
                return doctorName;
            }

            public void setDoctorName(String doctorName) {
                this.doctorName = doctorName;
            }

            public void setHeadImage(String headImage) {
                this.headImage = headImage;
            }
        }
    }
}
