/*
 * Keeps both base URLs in static fields, which the getters return and the setters overwrite for
 * the whole process.
 */
package com.calterex.internal.mesh.client.api.common;

/**
 * The mesh cloud's server addresses, settings read from the system properties
 * calterex.mesh.config.url (config server: tenants, sites, files, gateways) and
 * calterex.mesh.cnc.url (command and control server: device messages), or set by the caller.
 */
public class Config {

    /**
     * The system properties are read only once, when the class loads; setting them later changes
     * nothing, and only the setters can change the URLs.
     */
    private static String configServerUrl = System.getProperty("calterex.mesh.config.url", "https://config.mesh.invalid");
    private static String cncServerUrl = System.getProperty("calterex.mesh.cnc.url", "https://cnc.mesh.invalid");

    public static String getCONFIGServerUrl() {
        return configServerUrl;
    }

    public static void setCONFIGServerUrl(String url) {
        configServerUrl = url;
    }

    public static String getCNCServerUrl() {
        return cncServerUrl;
    }

    /**
     * ModelMessageSender reads this value on every send, so the change applies from the next send
     * onward.
     */
    public static void setCNCServerUrl(String url) {
        cncServerUrl = url;
    }
}
