package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceRequest;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceStateResponse;
import com.calterex.internal.mesh.client.api.model.CreateFileRequest;
import com.calterex.internal.mesh.client.api.model.CreateSiteRequest;
import com.calterex.internal.mesh.client.api.model.CreateSiteResponse;
import com.calterex.internal.mesh.client.api.model.CreateTenantRequest;
import com.calterex.internal.mesh.client.api.model.CreateTenantResponse;
import com.calterex.internal.mesh.client.api.model.GetFileResponse;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;
import com.calterex.internal.mesh.client.api.model.SiteInfoResponse;
import com.calterex.internal.mesh.client.api.model.TenantInfoResponse;
import com.calterex.internal.mesh.client.api.model.UpdateSiteInfoRequest;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.meshcloud.MeshCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeshConfigApiTest {
    private static final String APP = "app-code";
    private MeshCloudStandIn cloud;
    private final MeshConfigApi api = new MeshConfigApi();

    /** Collects what callbacks are given, as {response, status}. */
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(8);

    private <R> ResponseCallback<R> collect() {
        // collect() builds a four-argument ResponseCallback. Tests pass its onAckReceived as a
        // method reference, which adapts it to whatever callback type each API call takes.
        return (response, status, requestId, error) -> answers.add(new Object[] {response, status});
    }

    @SuppressWarnings("unchecked")
    private <R> R next() throws InterruptedException {
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        // Status 0 is the success value that every call here expects.
        assertEquals(0, answer[1]);
        // The cast is unchecked: the caller names the response type, as in
        // this.<CreateTenantResponse>next(), and a wrong type fails only where the result is used.
        return (R) answer[0];
    }

    @Before public void startCloud() throws Exception {
        cloud = new MeshCloudStandIn(0).start();
        Config.setCONFIGServerUrl(cloud.url());
        Config.setCNCServerUrl(cloud.url());
    }

    @After public void stopCloud() {
        cloud.stop();
    }

    @Test public void aTenantAndASiteAreCreatedReadBackAndPatched() throws Exception {
        CreateTenantRequest tenant = new CreateTenantRequest();
        tenant.setTenantName("home");
        api.createTenant(APP, tenant, collect()::onAckReceived);
        String tenantId = this.<CreateTenantResponse>next().getTenantId();
        CreateSiteRequest site = new CreateSiteRequest();
        site.setSiteName("garden");
        api.createSite(APP, tenantId, site, collect()::onAckReceived);
        String siteId = this.<CreateSiteResponse>next().getSiteId();

        api.getTenantInfo(APP, tenantId, collect()::onAckReceived);
        assertEquals("home", this.<TenantInfoResponse>next().getTenantName());
        UpdateSiteInfoRequest rename = new UpdateSiteInfoRequest();
        rename.setSiteName("terrace");
        api.updateSite(APP, tenantId, siteId, rename, collect()::onAckReceived);
        assertEquals("terrace", this.<SiteInfoResponse>next().getSiteName());
        api.getSiteInfo(APP, tenantId, siteId, collect()::onAckReceived);
        assertEquals("terrace", this.<SiteInfoResponse>next().getSiteName());
    }

    @Test public void anUploadedFileComesBackAsItsBytes() throws Exception {
        byte[] content = "scene 4: level 80".getBytes("UTF-8");
        CreateFileRequest file = new CreateFileRequest();
        file.setContent(new ByteArrayInputStream(content));
        // The content length goes in as a decimal string: 17 for these UTF-8 bytes.
        api.createFile(APP, String.valueOf(content.length), "t1", "scenes.txt", true, null, null, file, collect()::onAckReceived);
        // Only checks the upload's status; the response is dropped.
        next();
        api.getFile(APP, "t1", "scenes.txt", collect()::onAckReceived);
        assertArrayEquals(content, this.<GetFileResponse>next().getContent());
    }

    @Test public void aBlacklistedDeviceIsReportedThroughTheDeferredLink() throws Exception {
        api.blacklistDevice(APP, "t1", "s1", "m1", "32770", "block", 60, new BlacklistDeviceRequest(),
                (status, requestId, error) -> answers.add(new Object[] {null, status}));
        next();
        BlockingQueue<Integer> sent = new ArrayBlockingQueue<>(1);
        new MeshConfigModelApi().blacklistDeviceStateRequest(APP, "t1", "s1", "m1", "32770",
                (status, requestId, error) -> sent.add(status), collect()::onAckReceived);
        assertEquals(Integer.valueOf(0), sent.poll(10, TimeUnit.SECONDS));
        BlacklistDeviceStateResponse state = next();
        assertEquals("block", state.getAction());
        assertEquals(Integer.valueOf(60), state.getValidity());
    }
}
