/*
 * Carries the fields of a WeChat pay request inside a data field, all of them read-only through
 * getters.
 */
package com.zenvetia.patient.bean;

/**
 * WeChat pay order, the fields of the pay request.
 */
public class WXPayBillBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String partnerid;
        private String prepayid;
        private String noncestr;
        /**
         * Unlike the other fields it is a long, not a string, so a caller that needs text must
         * convert it.
         */
        private long timestamp;
        private String sign;

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
