/*
 * Holds a disease name and whether it is selected, and its setters can be chained.
 */
package com.zenvetia.patient.bean;

public class DiseaseBean {
    private String name;
    private boolean isSelect = false;

    public String getName() {
        return name;
    }

    /**
     * Returns this, so calls chain: new DiseaseBean().setName(n).setSelect(true).
     */
    public DiseaseBean setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public DiseaseBean setSelect(boolean select) {
        isSelect = select;
        return this;
    }

}
