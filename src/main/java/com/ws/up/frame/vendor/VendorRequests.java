/*
 * Builds GET requests for catalogue items under vendor/vendors/{vendorId}/ and sends them through
 * the shared CoreData API pool. execute folds the transport status and the reply code into 0 on
 * success or 3 otherwise. It then lets the subclass read the body in onReply, and only after that
 * passes the outcome to the caller's Reply. VendorRequest uses onReply to keep the parsed package
 * entry.
 */
package com.ws.up.frame.vendor;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.NetSyncOp;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.HttpApiPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue requests to the vendor API ({@link CoreData#apiUrls}). Each replies with a JSON body
 * holding the item under its name: runConfig (text), product, brand or entry.
 */
public class VendorRequests {
    public interface Reply extends ResultCodes.ResultWithDataCallback<HttpApiPool.ApiRequest, HttpApiPool.ApiResponse> {
    }

    public static class Request extends NetSyncOp {
        Request(String uri) {
            resetOptions(new ErrorResult(HttpApiPool.ApiMessage.RequestInfo.METHOD_GET, uri));
        }

        public void execute(Reply reply) {
            HttpApiPool.ApiRequest msg = buildRequest();
            // If send refuses the message, the caller hears code 3 at once with the built request
            // and no response, and onReply is not called.
            if (!CoreData.getInstance().apiUrls.send(msg, (request, response, status) -> {
                // Success needs all three: transport status 0, a response, and response code 0.
                // For example, status 0 with response code 5 still gives 3.
                int code = status == 0 && response != null && response.code == 0 ? 0 : 3;
                // onReply runs before the caller's Reply, so a field it sets, such as
                // VendorRequest.entry, is ready when the Reply reads it.
                onReply(code, response);
                reply.onResult(code, response != null ? response.reason : null, request, response);
            })) {
                reply.onResult(3, "Request not sent", msg, null);
            }
        }

        /**
         * Hook that does nothing here; response may be null when code is 3.
         */
        void onReply(int code, HttpApiPool.ApiResponse response) {
        }
    }

    /**
     * The UniId is turned into text by string concatenation, so its toString decides the path.
     */
    static String vendorPath(UniId vendorId) {
        return "vendor/vendors/" + vendorId + "/";
    }

    public static class AppConfigApi {
        public static class AppConfigRequest extends Request {
            public AppConfigRequest(UniId appId, UniId vendorId) {
                super(vendorPath(vendorId) + "apps/" + appId + "/runConfig");
            }
        }
    }

    public static class ProductApi {
        public static class ProductRequest extends Request {
            public ProductRequest(UniId vendorId, UniId productId) {
                super(vendorPath(vendorId) + "products/" + productId);
            }
        }
    }

    public static class BrandApi {
        public static class BrandRequest extends Request {
            public BrandRequest(UniId vendorId, UniId brandId) {
                super(vendorPath(vendorId) + "brands/" + brandId);
            }
        }
    }

    public static class VendorApi {
        public static class VendorRequest extends Request {
            /** The package's entry from the reply, null until a valid one came back. */
            public VendorCache.Entry entry = null;

            public VendorRequest(UniId vendorId, UniId packageId) {
                super(vendorPath(vendorId) + "packages/" + packageId);
            }

            @Override
            void onReply(int code, HttpApiPool.ApiResponse response) {
                // Only a successful reply is parsed, which is why response is non-null here; a
                // body without an entry object leaves entry null.
                JSONObject json = code == 0 ? response.toJson().optJSONObject("entry") : null;
                try {
                    entry = json != null ? new VendorCache.Entry(json) : null;
                } catch (JSONException e) {
                    // A malformed entry is treated like a missing one; the caller still receives
                    // code 0.
                    entry = null;
                }
            }
        }
    }
}
