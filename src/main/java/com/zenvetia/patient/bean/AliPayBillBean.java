package com.zenvetia.patient.bean;

/**
 * Alipay order: data is the signed order string handed to PayTask.
 */
public class AliPayBillBean {
    private String data;

    public String getData() {
        return data;
    }
}
