package com.zenvetia.patient.bean;

/**
 * Plain response carrying only the server's message.
 */
public class BaseBean {
    private String message;

    public String getMessage() {
        return message;
    }
}
