/*
 * Holds the server's description of the newest app version inside a data field. getData() gives
 * the VersionInfo, whose fields can only be read through getters.
 */
package com.zenvetia.patient.bean;

/**
 * The newest app version on the server.
 */
public class ServiceVersionInfoBean {
    /**
     * Nothing in this class assigns it, so getData() can return null and callers should check it
     * before reading any version fields.
     */
    private VersionInfo data;

    public VersionInfo getData() {
        return data;
    }

    public static class VersionInfo {
        /**
         * versionCode of the newest version.
         */
        private int serverVersion;
        private String versionName;
        private String appSize;
        private String upgradeInfo;
        private String updateUrl;
        /**
         * 1 when the update is forced.
         */
        private int lastForce;

        public int getServerVersion() {
            return serverVersion;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getAppSize() {
            return appSize;
        }

        public String getUpgradeInfo() {
            return upgradeInfo;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        /**
         * Any value other than 1 means the update is optional, including the default 0 when the
         * field was never filled.
         */
        public int getLastForce() {
            return lastForce;
        }
    }
}
