/*
 * Declares the callback shapes for asynchronous results: a code and a reason, optionally followed
 * by one or two data values. NetSyncOp.send, for example, reports with the request and the reply.
 */
package com.ws.up.frame;

/**
 * 结果回调接口定义类
 *
 * 该类有三个接口定义
 *      {@link ResultCallback}结果回调接口，当执行异步操作时，回调结果码跟提示信息。
 *      {@link ResultDataCallback}结果回调接口，当执行异步操作时，回调结果码跟提示信息跟数据。
 *      {@link ResultWithDataCallback}结果回调接口，当执行异步操作时,回调结果码跟提示信息跟两个数据。
 */
public class ResultCodes {

    /**
     * 结果回调接口,执行异步操作时可与之绑定以进行结果回执处理
     */
    public static interface ResultCallback {
        void onResult(int errCode, String reason);
    }

    /**
     * 结果回调接口,执行异步操作时可与之绑定以进行结果回执处理
     * @param <PARAM1> 执行异步操作时第一个回调参数的数据类型
     */
    public static interface ResultDataCallback<PARAM1> {
        void onResult(int errCode, String reason, PARAM1 data1);
    }

    /**
     * 结果回调接口,执行异步操作时可与之绑定以进行结果回执处理
     * @param <PARAM1> 执行异步操作时第一个回调参数的数据类型
     * @param <PARAM2> 执行异步操作时第二个回调参数的数据类型
     */
    public static interface ResultWithDataCallback<PARAM1, PARAM2> {
        void onResult(int errCode, String reason, PARAM1 data1, PARAM2 data2);
    }

    /**
     * Labels in a fixed order; index 1 is Timeout, the same code and text the timeout queue
     * reports.
     */
    private static final String[] codeStrings = new String[] {
            "Succ",
            "Timeout",
            "ParamError",
            "InternalError",
            "UnexceptedError",
            "NotSupported",
            "NotExist",
            "TooBusy",
            "SuccPartly",
            "TimeoutPartly",
            "Failed",
            "Rejected",
            "----"
    };
    static {
        // Make sure CBS.CodeStr.length == MAX_PROC_CODE
        if (codeStrings.length != 13) {
            // The check runs once at class initialization, and a length other than 13 throws, so
            // the class fails to load.
            throw new IllegalArgumentException("Please make sure "
                    + "CBS.CodeStr.length == MAX_PROC_CODE");
        }
    }
}
