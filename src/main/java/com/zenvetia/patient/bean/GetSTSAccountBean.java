/*
 * Mirrors the nesting of the credential response: data, then assumeRoleResponse, then credentials.
 * Reaching the three values takes getData().getAssumeRoleResponse().getCredentials(), and any
 * level is null when the response lacks it.
 */
package com.zenvetia.patient.bean;

/**
 * Temporary OSS credentials (STS).
 */
public class GetSTSAccountBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private AssumeRoleResponse assumeRoleResponse;

        public AssumeRoleResponse getAssumeRoleResponse() {
            return assumeRoleResponse;
        }
    }

    public static class AssumeRoleResponse {
        private Credentials credentials;

        public Credentials getCredentials() {
            return credentials;
        }
    }

    public static class Credentials {
        /**
         * The id, secret and security token come from one response and are used together.
         */
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }
    }
}
