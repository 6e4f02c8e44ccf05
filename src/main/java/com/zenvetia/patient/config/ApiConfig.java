package com.zenvetia.patient.config;

/**
 * Address of the server. The API and the web pages (baseUrl + "#/...") live under the same
 * address; the login screen's logo switch sets it to the test or production address.
 */
public class ApiConfig {
    public static String baseUrl = "https://hospital.clinic.example/";
}
