/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): the runtime environment.
 */
package com.baidu.sapi2.utils.enums;

/**
 * The runtime environment; each one carries the base URL of its login page. The system property
 * "wallet.host.passport" (else "wallet.host") points every environment at the stand-in server.
 */
public enum Domain {
    DOMAIN_ONLINE("http://127.0.0.1:8080"),
    DOMAIN_QA("http://127.0.0.1:8080"),
    DOMAIN_RD("http://127.0.0.1:8080");

    private final String url;

    Domain(String url) {
        this.url = url;
    }

    /** Base URL of the login page, without a trailing slash. */
    public String getURL() {
        String host = System.getProperty("wallet.host.passport", System.getProperty("wallet.host"));
        return host != null && host.length() > 0 ? host : url;
    }
}
