package com.zenvetia.patient.bean;

/**
 * Whether the patient may chat with the doctor.
 */
public class JudgeChatableBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private boolean chatable;

        public boolean isChatable() {
            return chatable;
        }
    }
}
