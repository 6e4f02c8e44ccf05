/*
 * Holds the login response. data holds the patient's name, head image, phone and symptom state,
 * read only through getters. When the response leaves them out, hasCheckedCondition is false and
 * symptoms is null. For example, symptoms "cough fever" splits on the space into two labels.
 */
package com.zenvetia.patient.bean;

/**
 * Login response.
 */
public class LoginBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String name;
        private String headImage;
        private String phone;
        /**
         * The patient has already chosen symptoms.
         */
        private boolean hasCheckedCondition;
        /**
         * The chosen symptoms, joined with single spaces.
         */
        private String symptoms;

        public String getName() {
            return name;
        }

        public String getHeadImage() {
            return headImage;
        }

        public String getPhone() {
            return phone;
        }

        public boolean isHasCheckedCondition() {
            return hasCheckedCondition;
        }

        public String getSymptoms() {
            return symptoms;
        }
    }
}
