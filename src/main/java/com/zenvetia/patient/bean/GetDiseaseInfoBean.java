package com.zenvetia.patient.bean;

import java.util.List;

/**
 * The symptom labels the patient can choose from.
 */
public class GetDiseaseInfoBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<String> labels;

        public List<String> getLabels() {
            return labels;
        }
    }
}
