/*
 * Builds JSON request bodies for server calls, sends them and records the reply. JsonParams
 * collects named values and serializes them by hand through toJsonValue; TypedValue and
 * ValueHolder are value wrappers written inline. MapDataStore and JsonDataStore move data between
 * those parameters, ORM SQL parameters and JSONObject replies, and JsonDataStore converts each
 * column by its ORM type. An operation produces its body through wrapParams or a preset
 * extraParams; buildRequest prepends the access token, send hands the request to the shared server
 * URL pool, and setLastResult stores the reply and reports failures to the app listeners.
 */
package com.ws.up.frame;

import android.util.Base64;

import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetSyncTrans;
import com.ws.utils.HttpApiPool;
import com.ws.utils.PortableOrm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器进行网络同步操作时用于封装请求参数的类
 *
 * 由各网络同步操作子类继承该类进行各子类的同步转发
 *
 */
public class NetSyncOp {

    /**
     * 用于支持进行远程操作时用于日志输出的tag
     */
    public static final String TAG = NetSyncTrans.class.getSimpleName();

    /**
     * The base class to merge all parameters into correct format.
     */
    public static class JsonParams {
        /**
         * Optional key: when set, toString emits the entries as "name":{...}; when null, it emits
         * only the bare comma-separated entries.
         */
        String name = null;
        /**
         * A HashMap, so entries are serialized in no fixed order.
         */
        HashMap<String, Object> params = new HashMap<>();

        public JsonParams() {
        }

        public JsonParams(String name) {
            this.name = name;
        }

        /**
         * 将值转换为json格式的字符串
         */
        public static String toJsonValue(Object value) {
            // Maps a Java value to JSON text by its runtime type, recursing into lists and maps.
            // For example, 5 gives 5, a list of 1 and "a" gives [1, "a"], and a byte array gives
            // its Base64 text in quotes. null reaches the last branch and becomes the quoted
            // string "null".
            String ret = "";
            // Numbers, booleans, characters and the two wrapper types are written through their
            // toString, without quotes.
            if (value instanceof Double || value instanceof Float
            || value instanceof Integer || value instanceof Long
            || value instanceof Character || value instanceof Short
            || value instanceof Byte || value instanceof Boolean
                    || value instanceof TypedValue || value instanceof ValueHolder) {
                ret += "" + value;
            }
            else if (value instanceof byte[]) {
                ret += "\"" + Base64.encodeToString((byte[])value,  Base64.NO_WRAP) + "\"";
            }
            else if (value instanceof JsonParams) {
                // A nested set is always wrapped in braces, so an unnamed set holding a=1 gives
                // {"a":1} and one named n gives {"n":{"a":1}}.
                ret += ((JsonParams)value).toJsonObject();
            }
            else if (value instanceof List) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("[");
                Iterator<Object> i = ((List<Object>)value).iterator();
                if (i.hasNext()) {
                    strBuilder.append(toJsonValue(i.next()));
                }
                while (i.hasNext()) {
                    strBuilder.append(", ").append(toJsonValue(i.next()));
                }
                strBuilder.append("]");
                ret += strBuilder.toString();
            }
            else if (value instanceof Map) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("{");
                boolean isFirst = true;
                // Keys also go through toJsonValue, so String keys are quoted and numeric keys are
                // written bare.
                Iterator<Object> i = ((Map<Object, Object>)value).keySet().iterator();
                for (;i.hasNext();) {
                    if (!isFirst) {
                        strBuilder.append(",");
                    } else {
                        isFirst = false;
                    }

                    Object key = i.next();
                    strBuilder.append(toJsonValue(key)).append(":");
                    strBuilder.append(toJsonValue(((Map<Object, Object>)value).get(key)));
                }
                strBuilder.append("}");
                ret += strBuilder.toString();
            }
            else if (value instanceof JSONArray || value instanceof JSONObject) {
                ret += value.toString();
            }
            else{
                // The type of the rest will be treated as short string
                if (value instanceof String && value.toString().startsWith("{")
                        && (value.toString().endsWith("}")) ) {
                    // This value should be a json object, so we just don't convert it
                    ret += value.toString();
                } else {
                    ret += JSONObject.quote("" + value);
                }
            }
            return ret;
        }

        private void appendKey(Object key, StringBuilder str) {
            // The key is written between quotes as given, without escaping.
            str.append("\"").append(key).append("\":");
        }

        public int size() {
            return this.params.size();
        }

        public JsonParams putAll(JsonParams params) {
            // Stores the argument under its own name, so toJsonBody later emits it as
            // "name":{...}. An unnamed set stored this way has its entries merged into the
            // parent's.
            this.params.put(params.name, params);
            return this;
        }

        public JsonParams setName(String name) {
            this.name = name;
            return this;
        }
        public JsonParams put(String name, Object value) {
            this.params.put(name, value);
            return this;
        }
        /**
         * 添加参数和对应时间戳
         *
         * @param name  参数名称
         * @param value 参数值
         * @param utc   时间戳
         * @return  当前对象
         */
        public JsonParams put2(String name, Object value) {
            // Stores only the value with no timestamp entry; putWithTime adds one.
            return put(name, value);
        }

        public JsonParams putWithTime(String name, Object value, long utc){
            this.params.put(name, value);
            // The companion timestamp sits under the key DeviceTimers.timestampKey derives from
            // name, and JsonDataStore.getLong reads it back.
            this.params.put(DeviceTimers.timestampKey(name), utc);
            return this;
        }

        public JsonParams mergeFrom(JsonParams from) {
            // Copies every entry and replaces same-named ones; the source's name is not copied.
            for (Iterator<String> i = from.params.keySet().iterator();i.hasNext();) {
                String key = i.next();
                this.params.put(key, from.params.get(key));
            }
            return this;
        }
        public JsonParams remove(String name) {
            this.params.remove(name);
            return this;
        }
        public Collection<String> keys() {
            // A view of the live key set, so changes to the parameters show through it.
            return this.params.keySet();
        }
        public Object get(String key) {
            return this.params.get(key);
        }

        public String toJsonBody() {
            StringBuilder strBuilder = new StringBuilder();
            boolean isFirst = true;
            for (Iterator<String> i = this.params.keySet().iterator();i.hasNext();) {
                String name = i.next();
                Object value = this.params.get(name);
                if (isFirst) {
                    isFirst = false;
                } else {
                    strBuilder.append(",");
                }
                // A nested set is written through its toString, which supplies its own key when
                // named; the map key is not written for it.
                if (value instanceof JsonParams) {
                    strBuilder.append(value.toString());
                } else {
                    appendKey(name, strBuilder);
                    strBuilder.append(toJsonValue(value));
                }
            }
            return strBuilder.toString();
        }

        public String toJsonObject() {
            return "{" + toString() + "}";
        }

        @Override
        public String toString() {
           // Unnamed output has no braces, e.g. "a":1,"b":true, so it can be spliced into an
           // enclosing object.
           if (this.name == null) {
              return toJsonBody();
           } else {
               StringBuilder strBuilder = new StringBuilder();
               appendKey(this.name, strBuilder);
               return strBuilder.append("{").append(toJsonBody()).append("}").toString();
           }
        }
    }

    public static final class TypedValue<Type> {
        public long type;
        public Type value;
        @Override
        public String toString() {
            String javaFormat = null;
            try {
                // _v holds the JSON text of value as a string, so JSONObject quotes it: type 3
                // with value 5 gives {"_t":3,"_v":"5"}.
                javaFormat = new JSONObject().put("_t", type).put("_v", JsonParams.toJsonValue(value)).toString();
            } catch (JSONException je) {
                je.printStackTrace();
                // The fallback writes the same fields by hand with _v inserted raw, e.g. {"_t":3,
                // "_v":5}.
                javaFormat = "{\"_t\":"+type+", \"_v\":"+JsonParams.toJsonValue(value) + "}";
            }
            return javaFormat;
        }
    }
    public static class ValueHolder {
        public Object value;

        public ValueHolder(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
           // A null value prints as empty text. Because toJsonValue writes this unquoted, a holder
           // of 5 gives 5 and a holder of the String x gives x.
           return value != null ? value.toString() : "";
        }
    }

    /**
     * general error message container
     */
    public static class ErrorResult extends HttpApiPool.ApiMessage.RequestInfo {
        public ErrorResult(int errCode, String errMsg) {
            super(1, errMsg, errCode);
        }
    }

    /**
     * A wrapper class to wrap some mapper data as SqlParams
     */
    public static class MapDataStore extends PortableOrm.TableMapper.SqlParams{
        public MapDataStore() {
            super();
        }
        public MapDataStore(JsonParams mapParams) {
            super();
            if (mapParams != null) {
                // Each entry, nested JsonParams included, is copied as is into the SQL parameters
                // through put.
                for(String key : mapParams.keys()) {
                    Object item = mapParams.get(key);
                    this.put(key, item);
                }
            }
        }
        public static MapDataStore fromParams(JsonParams map) {
            return new MapDataStore(map);
        }

        /**
         * Convert to JsonParams
         */
        public JsonParams toParams(){
            return toParams((String)null);
        }
        /**
         * Convert to JsonParams
         */
        public JsonParams toParams(String name) {
            JsonParams ret = new JsonParams(name);
            // Relies on getColumnNames and args sharing index order, so column i pairs with
            // argument i.
            String[] names = getColumnNames();
            for (int i=0;i<names.length;++i) {
                ret.put(names[i], args.get(i));
            }
            return ret;
        }
    }

    /**
     * The column resolver for JsonObject
     */
    public static class JsonDataStore extends PortableOrm.TableMapper.ColumnResolver {
        private JSONObject json;
        public JsonDataStore(JSONObject json) {
            this.json = json;
        }

        @Override
        public <F_TYPE> F_TYPE readValue(String columnName, F_TYPE defData) {
            // A missing store or column returns defData unchanged, so the default also fixes the
            // result type.
            if (json == null || !json.has(columnName)) {
                return defData;
            }
            try {
                Object ret = json.get(columnName);
                Object oRet = null;
                // columnType chooses the conversion from the column name and the default. An
                // unrecognised type leaves oRet null, and the default is returned.
                switch (columnType(columnName, defData)) {
                    case "INTEGER":
                        // The default's runtime type picks the getter. A Boolean default accepts a
                        // JSON boolean or a number, where 0 gives false and 2 gives true. A
                        // default of any other type leaves oRet null.
                        if (defData instanceof Integer) oRet = json.getInt(columnName);
                        else if (defData instanceof Long) oRet = json.getLong(columnName);
                        else if (defData instanceof Short) oRet = (short)json.getInt(columnName);
                        else if (defData instanceof Byte) oRet = (byte)json.getInt(columnName);
                        else if (defData instanceof Boolean) {
                            ret = json.get(columnName);
                            if (ret instanceof Boolean) oRet = (Boolean)ret;
                            else oRet = json.getInt(columnName)!=0;
                        }
                        break;
                    case "TEXT":
                        oRet = json.getString(columnName);
                        break;
                    case "REAL":
                        oRet = json.getDouble(columnName);
                        break;
                    case "BLOB":
                        ret = json.get(columnName);
                        // A byte array is used as is; any other value is cast to String and
                        // Base64-decoded, so a non-string throws and lands in the catch.
                        oRet = ret instanceof byte[] ? ret : Base64.decode(((String)ret), Base64.NO_WRAP);
                        break;
                    default:
                        // Nothing to do
                        break;
                }
                if (oRet != null) {
                    // A ValueWrapper default is filled in place and the same object is returned;
                    // any other default is replaced by the converted value.
                    if (defData instanceof PortableOrm.ValueWrapper) {
                        ((PortableOrm.ValueWrapper)defData).wrap(oRet);
                    } else {
                        defData = (F_TYPE)oRet;
                    }
                }
            } catch (Throwable err) {
                // Any failure, such as a value of the wrong JSON type, is printed, and defData is
                // returned.
                err.printStackTrace();
            }
            return defData;
        }

        @Override
        public <F_TYPE> F_TYPE get(String columnName, F_TYPE defData) {
            return readValue(columnName, defData);
        }

        public <F_TYPE> F_TYPE getValue(String columnName, F_TYPE defData) {
            return readValue(columnName, defData);
        }

        public boolean hasColumn(String columnName) {
            return json != null && json.has(columnName);
        }

        /**
         * 读取参数对应的时间戳
         */
        public long getLong(String columnName, long defData) {
            // Reads the timestamp key that putWithTime writes for columnName, not the column
            // itself, so a column without a timestamp returns defData.
            return readValue(DeviceTimers.timestampKey(columnName), defData);
        }

        /**
         * Convert to JsonParams
         */
        public JsonParams toParams(){
            return toParams((String)null);
        }
        /**
         * Convert to JsonParams
         */
        public JsonParams toParams(String name) {
            JsonParams ret = new JsonParams(name);
            try {
                // Copies only top-level keys; nested objects and arrays stay JSONObject and
                // JSONArray values, which toJsonValue writes through their toString.
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ret.put(key, json.get(key));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return ret;
        }

        public JsonDataStore getNested(String key, String def) {
            // Tries, in order, the nested object under key, then def parsed as JSON, then an empty
            // object, printing each failure.
            try {
                return new JsonDataStore(json.getJSONObject(key));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {
                return new JsonDataStore(new JSONObject(def));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return new JsonDataStore(new JSONObject());
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    /**
     * 请求的选项
     */
    protected HttpApiPool.ApiMessage.RequestInfo options = new HttpApiPool.ApiMessage.RequestInfo();

    /**
     * 预设的请求参数, 为null时通过{@link #wrapParams}构建,
     * 可通过{@link #resetOptions}重置为null
     */
    public String extraParams = null;

    /**
     * 上次网络请求的回包结果
     */
    public HttpApiPool.ApiResponse lastResult = null;

    /**
     * Default implementation just return this to do nothing
     */
    public JsonParams wrapParams(JsonParams jp) {
        // Subclasses add their request fields to jp and return it. The result is serialized
        // unnamed, so its entries become top-level members of the request body.
        return jp;
    }

    /**
     * 构建json格式的请求参数
     */
    public String buildParamsJson() {
        // A preset string is returned verbatim. It must be bare members without braces, since
        // buildRequest splices it after the token, and "" means no members.
        if (this.extraParams != null) {
            return this.extraParams;
        }
        return wrapParams(new JsonParams()).toString();
    }

    /**
     * 设置请求选项, 并且请求不附带额外参数
     */
    public void setOptionsWithoutParams(ErrorResult newReq) {
        this.options = newReq;
        // Empty text makes buildRequest send only the access token. wrapParams is not consulted
        // again until resetOptions sets extraParams back to null.
        this.extraParams = "";
    }

    public void send(ResultCodes.ResultWithDataCallback<HttpApiPool.ApiRequest, HttpApiPool.ApiResponse> listener) {
        final HttpApiPool.ApiRequest msg = buildRequest();

        // The pool's callback stores the reply, then passes on the index it receives as the error
        // code and the reply's reason as the message, or null when there is no reply.
        if (!CoreData.getInstance().serverUrls.send(msg, (request, response, idx) -> {
            setLastResult(response);
            if (listener != null) {
                listener.onResult(idx, response != null ? response.reason : null, request, response);
            }
        })) {
            // When the pool refuses the request, the listener gets code 3 and a null reply, and
            // lastResult is left unchanged.
            if (listener != null) {
                listener.onResult(3, "TaskPool push failed, retry later and check errors", msg, null);
            }
        }
    }

    public void setLastResult(HttpApiPool.ApiResponse result) {
        this.lastResult = result;
        // Every reply is kept, but only a non-null reply whose code is not SUCCESS is reported to
        // app listeners as an account event; a null reply is stored silently.
        if (result == null || result.code != ErrorCodes.CommonErrorCodes.SUCCESS){
            if (result != null) {
                CoreData.getInstance().appListeners.dispatch(listener -> {
                    listener.onAccountEvent(result.code, result.reason, result.errorMsg);
                });
            }
        }
    }

    public String getResultMessage() {
        return this.lastResult != null ? this.lastResult.body : null;
    }

    public void resetOptions(ErrorResult newReq){
        this.options = newReq;
        // Null makes the next buildParamsJson rebuild the body from wrapParams.
        this.extraParams = null;
    }

    public HttpApiPool.ApiMessage.RequestInfo getOptions() {
        return this.options;
    }

    public HttpApiPool.ApiRequest buildRequest(){
        // All parameters are wrapped into json format here: accessToken and params
        String params = buildParamsJson();
        // Token t with members "a":1 gives {"accessToken":"t","a":1}, and empty params give
        // {"accessToken":"t"}. The appended text comes from a second buildParamsJson call, so a
        // wrapParams override runs twice here. The token is inserted without escaping.
        params = "{"+"\"accessToken\":\""+getAccessToken()+"\""
                +(params.equals("") ? "" : ","+buildParamsJson()) + "}";
        return new HttpApiPool.ApiRequest(getOptions(), params);
    }

    public UniId getUserId() {
        return CoreData.getInstance().accountInfo.getUserId();
    }

    public String getAccessToken() {
        return  CoreData.getInstance().accountInfo.getAccessToken();
    }
}
