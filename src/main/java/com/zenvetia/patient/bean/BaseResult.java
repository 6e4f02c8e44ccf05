package com.zenvetia.patient.bean;

import java.util.Map;

/**
 * Response whose data is a plain string map, e.g. the Agora info: appId, mediaKey, uid, signalToken.
 */
public class BaseResult {
    private Map<String, String> data;

    public Map<String, String> getData() {
        return data;
    }
}
