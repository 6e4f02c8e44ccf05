/*
 * Wraps one user's id, name, head image and phone in a data field. Name, head image and phone can
 * be changed in place through setters, while the id is read-only.
 */
package com.zenvetia.patient.bean;

/**
 * A user's info: the signed-in patient, or a doctor looked up by id.
 */
public class UserInfoBean {
    /**
     * getData returns this same object, so a setter called on it changes the record for every
     * holder of the reference.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Has no setter, so the id keeps the value the instance was built with.
         */
        private int id;
        private String name;
        private String headImage;
        private String phone;

        public int getId() {
            return id;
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

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
