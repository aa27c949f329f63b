/*
 * Keeps one table for the whole process that maps numeric error codes to short messages in three
 * languages, and returns the message for the current language. Each constant in the nested groups
 * holds its code and, through register, also adds an entry to that table, so loading a class fills
 * the table. The outer static block loads every group up front, so getMessage can see all codes
 * even if no group constant has been read yet. A lookup for a code that was never registered gets
 * a generic unknown-error text.
 */
package com.ws.up.frame;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes {

    private final static String TAG = ErrorCodes.class.getSimpleName();

    /**
     * Shared table keyed by code; each value array is indexed by the language number from
     * CoreData. This field must be declared before the static block. Static initializers run in
     * textual order, so if the block came first, register would call get on a null map.
     */
    private final static Map<Integer, String[]> messagesByCode = new HashMap<>();
    /**
     * Returned by getMessage for any code that is not in the map, including a code registered with
     * a null array. It keeps the same language order as the registered entries: English first.
     */
    private final static String[] DEFAULT_MESSAGES = new String[] { "Unknown error", "未知错误", "알수없는 오류" };

    // Load every group so that all codes are registered before the first lookup
    static {
        // Creating an instance of a nested class runs its static initializer, which evaluates
        // every field and so every register call in it. The objects made here are thrown away. A
        // group left out of this block would be missing from getMessage until other code first
        // touched that group.
        new CommonErrorCodes();
        new NetworkErrorCodes();
        new AppErrorCodes();
        new GroupErrorCodes();
    }

    /**
     * Codes shared across features, grouped by value: 1xxxx for format problems, 2xxxx for content
     * and verification, 31xxx for not-found cases, 32xxx for token and permission, 33xxx for
     * passwords, 4xxxx for OAuth and 9xxxx for server-side subsystems.
     */
    public static class CommonErrorCodes {
        /**
         * register returns the code it was given, so the constant holds the number while the texts
         * go into the shared map. The value comes from a method call, so it is not a compile-time
         * constant, and reading it from elsewhere loads this class.
         */
        public static final int SUCCESS = register(0, new String[] {"Success", "成功", "성공"});
        public static final int DATA_FORMAT_ERROR = register(10000, new String[] {"Please check data format.", "数据格式错误！", "데이터형식이 틀립니다！"});
        public static final int PASSWORD_FORMAT_ERROR = register(11001, new String[] {"Password format error, length is required 6 - 31. A-Z a-z , . - _ . ! @ # can be used!",
                "密码格式错误！密码长度6 - 31位，且仅能够包含数字，大小写字母，-_.!@#*，请确认重试", "비밀번호형식이 틀립니다.길이 6 – 31번이고 수자,대소문자, -_.!@#* 등도 포함합니다,다시하세요!]"});
        public static final int EMAIL_FORMAT_ERROR = register(11002, new String[] {"E-mail format error, please check and retry!",
                "邮箱格式错误，请确认重试！", "메일형식이 틀립니다,다시하세요！"});
        public static final int PHONE_FORMAT_ERROR = register(11003, new String[] {"Phone number format error, please confirm the length of 11!",
                "电话格式错误，请确认是11位手机号码！", "전화번호형식이 틀립니다.길이를 11개 확인하세요！"});
        public static final int DATA_CONTENT_ERROR = register(20000, new String[] {"Please check data content.", "数据内容错误！", "데이터내용이 틀립니다！"});
        public static final int VERIFICATION_ERROR = register(21001, new String[] {"Verification error, please check and retry.", "验证码错误，请确认重试！", "인증번호가 틀립니다,다시하세요！"});
        public static final int ACTIVATION_CODE_ERROR = register(21002, new String[] {"Activation code error, please retrieve a new SMS code or e-mail!",
                "注册激活码已失效，请重新获取激活短信或者邮件进行重试！", "활성화코드가 이미 실패해서 코드나 메일을 다시 받으세요！"});
        public static final int OPERATION_TOO_FREQUENT = register(21003, new String[] {"Please operate a bit slower and wait.",
                "请不要太频繁的进行操作", "조금 더 느리게 작동하고 기다려주세요."});
        public static final int APP_VERIFY_FAILED = register(21004, new String[] {"App verify failed, the app may be cracked!",
                "此终端应用验证失败，App可能被破解！", "인증이 실패합니다,앱을 아마 갈파된다 ！"});
        public static final int DATA_INVALID = register(30000, new String[] {"Please check data validation.", "数据不合理！", "데이터가 잘못 됐습니다！"});
        public static final int NOT_FOUND = register(31000, new String[] {"Not found.", "信息不存在", "정보가 없습니다"});
        public static final int USER_INFO_NOT_FOUND = register(31001, new String[] {"User information not found.", "用户信息不存在",  "사용자정보가 없습니다"});
        public static final int LOGIN_NAME_NOT_FOUND = register(31002, new String[] {"Login name not found.", "登录用户名不存在", "계좌명이 없습니다"});
        public static final int USER_ID_NOT_EXIST = register(31003, new String[] {"User id not exist!","用户ID不存在", "사용자ID가  없습니다"});
        public static final int EMAIL_REGISTERED = register(31004, new String[]{"E-mail is registered", "邮箱已经被注册", "이미 등록된 메일주소입니다"});
        public static final int PHONE_REGISTERED = register(31005, new String[]{"Phone number is registered", "电话号码已经被注册", "이미 등록된 전화번호입니다"});
        public static final int APP_NOT_REGISTERED = register(31006, new String[] {"Please use a valid app!", "此终端应用尚未注册，请勿使用非法App！", "합법적 앱을 사용하세요！"});
        public static final int TOKEN_INVALID = register(32001, new String[] {"Token invalid, please get a valid one!", "Token不合法，请重新获取！", "불법의 Token입니다. 다시 하세요 ！"});
        public static final int TOKEN_ACCESS_DENIED = register(32002, new String[] {"Token is not allowed to access resource!",
                "Token无法访问指定的资源！", "Token 지정하는 자원을 방문할 수 없습니다！"});
        public static final int PERMISSION_DENIED = register(32003, new String[] {"Sorry, permission is denied!","您没有权限进行这个操作！", "권한이 없습니다！"});
        public static final int PASSWORD_INCORRECT = register(33001, new String[] {"Password incorrect, please check password and retry!",
                "密码错误，请确认并重试！", "비밀번호가 틀립니다,검사하고 다시 하세요！"});
        public static final int PASSWORD_RESET_REQUIRED = register(33002, new String[] {"Please do password-forgotten flow before!",
                    "若需要找回密码，请首先开始找回密码流程！", "비밀번호 찾으려면 절차를 따라 하세요！"});
        public static final int OAUTH_ERROR = register(40000, new String[] {"OAuth error","授权错误！", "권한부여가 틀립니다！"});
        public static final int OAUTH_TOKEN_NOT_EXIST = register(40001, new String[] {"Oauth token not exist, retry later.",
                "授权Token不存在，请获取重试！", "권한부여하는 Token없습니다，다시하세요！"});
        public static final int OAUTH_TOKEN_INVALID = register(40002, new String[] {"Oauth token invalid, retry later.",
                "授权Token无效，请重新获取重试！", "권한부여하는Token무효입니다，다시하세요！"});
        public static final int SYSTEM_INTERNAL_ERROR = register(90000, new String[] {"System internal error!","系统内部错误", "시스템의 내부오류가 있습니다"});
        public static final int EMAIL_SYSTEM_ERROR = register(90001, new String[] {"Email system error","邮件系统错误", "메일 시스템이 틀립니다"});
        public static final int MESSAGE_SYSTEM_ERROR = register(90002, new String[] {"Message system error","消息系统错误", "정보 시스템이 틀립니다"});
        public static final int MYSQL_ERROR = register(91000, new String[] {"Mysql error.", "数据库错误！", "데이터 베이스가 틀립니다！"});
        public static final int MYSQL_DATA_LOCKED = register(91001, new String[] {"Mysql data is locked.", "数据库访问锁定！", "데이터 베이스의 방문을 잠겨져 있습니다！"});
        public static final int MONGODB_ERROR = register(92000, new String[] {"MongoDB error","Mongo DB 错误！", "Mongo DB 틀립니다！"});
        public static final int REDIS_ERROR = register(93000, new String[] {"Redis error.", "Redis 错误！", "Redis틀립니다！"});
        public static final int BINARY_SERVER_ERROR = register(98000, new String[] {"Binary server error!","二进制服务错误！", "이진법이 틀립니다！"});
        public static final int OTHER_ERROR = register(99999, new String[] {"Other error.", "其他错误！", "다른 오류！"});
    }

    /**
     * Network-related codes use the 23xxxx and 28xxxx ranges, which are six digits long. They can
     * never clash with the five-digit common codes.
     */
    public static class NetworkErrorCodes {
        public static final int NETWORK_ID_NOT_FOUND = register(231001, new String[] {"Network ID not exist.", "网络ID不存在，请重试！", "ID가 없습니다,다시하세요！"});
        public static final int NETWORK_ID_ALREADY_EXIST = register(231002, new String[] {"Network ID already exist.", "网络ID已经存在，请重试！", "ID가 이미 존재했으니 다시하세요！"});
        public static final int NETWORK_USER_ID_NOT_FOUND = register(231003, new String[] {"User ID not found.", "用户ID不存在！", "사용자의 ID가 없습니다！"});
        public static final int NETWORK_USER_ID_ALREADY_EXIST = register(231004, new String[] {"User ID already exist.", "用户ID已经存在！", "사용자의ID가 이미 있습니다！"});
        public static final int SHARE_NOT_EXIST = register(231005, new String[] {"Share not exist.", "网络分享不存在，请重新设置！", "네트워크 공유가 없습니다.다시 설치하세요！"});
        public static final int DEVICE_NOT_FOUND = register(231006, new String[] {"Device not found.", "设备不存在！", "장치가 없습니다！"});
        public static final int NETWORK_GROUP_NOT_FOUND = register(231007, new String[] {"Group not found.", "群组不存在！", "그룹이 없습니다！"});
        public static final int LAN_NOT_FOUND =  register(231008, new String[] {"Lan not found.", "局域网络不存在！", "네트워크가 없습니다！"});
        public static final int DEVICE_NOT_ONLINE = register(231009, new String[] {"Device not online now.", "设备未上线！", "장치가 등록되지 않습니다！"});
        public static final int ROUTE_INFO_NOT_FOUND = register(231010, new String[] {"Route info not found.", "路由信息不存在", "라우팅정보가 없습니다!]"});
        public static final int ACCESS_UNAUTHORIZED = register(232001, new String[] {"No access permission", "访问未授权！", "방문권한이 없습니다！"});
        public static final int NETWORK_PASSWORD_INCORRECT = register(233001, new String[] {"Password incorrect.", "访问密码错误！", "비밀번호 틀립니다！"});
        public static final int TRANSACTION_NOT_SUPPORTED = register(281001, new String[] {"Transaction is not supported(uri not found).",
                "事务不支持，请考虑升级程序！", "지원하지 않습니다！업그레이드 하세요!"});
        public static final int TRANSACTION_CONFIG_NOT_FOUND = register(281002, new String[] {"Transaction config not found.",
                "事务配置不存在，请检查重试！", "배치가 없습니다,검사하고 다시하세요！"});
        public static final int TRANSACTION_CONFIG_ALREADY_EXIST = register(281003, new String[] {"Transaction config already exist.",
                "事务配置已经存在！", "배치가 이미 있습니다！"});
        public static final int SHORT_ID_ALREADY_EXIST = register(281004, new String[] {"Short ID already exist!",
                "短ID已经存在", "짧은ID가 이미 있습니다 "});
        public static final int TRANSACTION_REPLACE_NOT_SUPPORTED = register(282002, new String[] {"Transaction not support REPLACE method.",
                "事务不支持 REPLACE 方法！", "REPLACE 방법을 지원하지 않습니다！"});
    }

    /**
     * Share outcomes: joining a share the user already belongs to.
     */
    public static class Share {
        /**
         * An alias, not a new registration. It reuses 231004, so getMessage returns the network
         * user-already-exists text, and register's duplicate warning is never triggered. The
         * source field is set at run time, so reading this constant loads NetworkErrorCodes.
         */
        public static final int EXISTS = NetworkErrorCodes.NETWORK_USER_ID_ALREADY_EXIST;
    }

    /**
     * App codes in the 33xxxx range. NO_ACCESS_PERMISSION here is 332001, while the group one is
     * 532001, even though the texts match. Callers must use the constant from the right group to
     * get the intended code.
     */
    public static class AppErrorCodes {
        public static final int RESOURCE_NOT_FOUND = register(331001, new String[] {"Resource not found.", "资源不存在！", "자원이 없습니다！"});
        public static final int APP_CONFIG_NOT_FOUND = register(331002, new String[] {"App config not exist.", "App配置信息不存在！", "App 배치정보가 없습니다！"});
        public static final int APP_NETWORK_CONFIG_NOT_FOUND = register(331003, new String[] {"App network config not exist.", "App网络配置信息不存在！", "App 네트워크의 배치정보가 없습니다！"});
        public static final int NO_ACCESS_PERMISSION = register(332001, new String[] {"No access permission.", "无访问授权！", "방문권한이 없습니다！"});
    }

    /**
     * Group codes in the 53xxxx range. 531xxx covers existence and lookup results, and 532xxx
     * covers permission and membership rules.
     */
    public static class GroupErrorCodes {
        public static final int GROUP_NOT_EXIST = register(531001, new String[] {"Group not exist.", "群组不存在！", "그룹이 없습니다！"});
        public static final int GROUP_ALREADY_EXIST = register(531002, new String[] {"Group already exist.", "群组已经存在！", "그룹이 이미 있습니다！"});
        public static final int USER_NOT_FOUND = register(531003, new String[] {"User not found", "用户不存在！", "사용자가 없습니다！"});
        public static final int USER_ALREADY_EXIST = register(531004, new String[] {"User already exist.", "用户已经存在！", "사용자가 이미 있습니다！"});
        public static final int NO_ACCESS_PERMISSION = register(532001, new String[] {"No access permission.", "无访问授权！", "방문권한이 없습니다！"});
        public static final int GROUP_NETWORK_BIND_FAILED = register(532002, new String[] {"Bind failed between group and network.", "群组与网络绑定错误", "그룹은 네트워크와 연동실패합니다"});
        public static final int GROUP_OWNER_CANNOT_QUIT = register(532003, new String[] {"Owner of group cannot quit, please transfer to others or dismiss it.",
                "创建者不能退出群组，请先转让关系，或者撤销群组！", "만든 사람은 그룹에서 탈퇴하면 안됩니다.우선 관계를 양도하고 혹은 그룹을 취소하세요！"});
    }


    /**
     * Looks up the texts for the code and picks one by the current language. An unregistered code,
     * or one whose entry is null, uses DEFAULT_MESSAGES instead, so a caller always gets some text
     * back for a non-negative language.
     */
    public static String getMessage(int errorCode) {
        String[] messageArray = messagesByCode.get(errorCode);

        if (messageArray == null) messageArray = DEFAULT_MESSAGES;

        // Uses the language number as the index when it is below the array length, and otherwise
        // index 0. For example, with language 2 and a three-entry array, the third text (Korean)
        // is returned. With language 3 the test 3 < 3 fails, so the English text comes back
        // instead of an out-of-range index.
        return messageArray[CoreData.getLanguage() < messageArray.length ? CoreData.getLanguage() : 0];
    }

    /**
     * Private, so it is only called from the group field initializers while those classes load. It
     * returns errorCode unchanged, so one expression both fills the map and defines the constant.
     */
    private static int register(int errorCode, String[] messages) {
        // Each entry is expected to hold three languages
        if (messages != null && messages.length != 3) {}

        // A second registration of the same code is not rejected. It only prints a stack trace
        // that points at the initializer that repeated it. The put below then replaces the earlier
        // texts, so whichever group loads last wins for that code.
        if (messagesByCode.get(errorCode) != null) new Throwable().printStackTrace();

        messagesByCode.put(errorCode, messages);

        return errorCode;
    }

}
