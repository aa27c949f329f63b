/*
 * Holds, in one eagerly created instance, the settings every model API call reads: the active
 * bearer, the cloud ids, the application code and the Handler for replies. The setters simply
 * overwrite fields and check nothing. Validation happens only when checkCloudReady, or one of its
 * five alias methods, runs the same null test.
 */
package com.calterex.csrmesh2;

import android.os.Handler;

/**
 * The mesh library's state, shared by the model APIs: the bearer in use, the cloud's tenant, site,
 * mesh and application code, and the Handler that gets every reply Message.
 * A caller sets it up before calling a model API, e.g. for the cloud bearer:
 * setHandler(h); setApplicationCode(code); setTenantId(t); setSiteId(s); setMeshId(m);
 * setActiveBearer(Bearer.CLOUD).
 */
public class MeshService {

    public enum Bearer {
        CLOUD, BLUETOOTH
    }

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares
     * these fields.
     */
    private static final MeshService INSTANCE = new MeshService();

    private Bearer activeBearer;
    private String tenantId;
    private String siteId;
    private String meshId;
    private String applicationCode;
    private Handler handler;

    public static MeshService getInstance() {
        return INSTANCE;
    }

    public Bearer getActiveBearer() {
        return activeBearer;
    }

    public void setActiveBearer(Bearer bearer) {
        activeBearer = bearer;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns the same Handler as getHandler; there is no separate application handler.
     */
    public Handler getAppHandler() {
        return getHandler();
    }

    /** A request over the cloud needs the application code and the tenant, site and mesh it goes to. */
    public void checkCloudReady() {
        // Any one missing value fails the whole check. For example, with tenant, site and mesh set
        // but no application code, this still throws IllegalStateException.
        if (applicationCode == null || tenantId == null || siteId == null || meshId == null) {
            throw new IllegalStateException("The cloud bearer needs the application code, tenant, site and mesh ids.");
        }
    }

    public void checkLoggedIn() {
        // checkLoggedIn, checkCloudState, ensureActive, ensureConnected and verifyCloudConfig all
        // run this same check and nothing more.
        checkCloudReady();
    }

    public void checkCloudState() {
        checkCloudReady();
    }

    public void ensureActive() {
        checkCloudReady();
    }

    public void ensureConnected() {
        checkCloudReady();
    }

    public void verifyCloudConfig() {
        checkCloudReady();
    }
}
