/*
 * Holds the banner list. No setter exists, so the fields are filled only when the response is
 * deserialized, and data stays null when the response carries no list.
 */
package com.zenvetia.patient.bean;

import java.util.List;

/**
 * Banner list, one entry per image resolution.
 */
public class BannerInfoBean {
    private List<BannerInfo> data;

    public List<BannerInfo> getData() {
        return data;
    }

    public static class BannerInfo {
        /**
         * e.g. "XHDPI".
         */
        private String imgResolution;
        private String imgUrl;
        private String descUrl;

        public String getImgResolution() {
            return imgResolution;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getDescUrl() {
            return descUrl;
        }
    }
}
