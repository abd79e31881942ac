/*
 * Holds the fixed settings shared by the statistics code: the upload host and path, timer and
 * session periods, cache size and age limits, the storage location flag, cache file names, log
 * type markers, and the keys used for POST parameters and for fields in session, event and
 * exception records.
 */
package com.baidu.wallet.base.stastics;

/**
 * Every member is a static final constant of primitive or String type, so Java copies its value
 * into each class that reads it, and changing one needs those classes rebuilt too. Cache limits
 * work out to 200*1024 = 204800 for normal logs and 5*1024 = 5120 for exceptions. With CACHE_EXT
 * true, passing it as the external flag to AdUtil's read and write sends cache files to external
 * storage, where they are stored Base64-encoded.
 */
public class Config {
    /** 是否记录信息、是否发送记录 */
    public static final boolean DEBUG = true;
    /** 服务器地址 */
    public static final String HOST = "http://stat-host.example/";
    /**
     * HOST ends with a slash and LOG_SEND_URL starts with one, so they are kept as separate
     * values.
     */
    public static final String LOG_SEND_URL = "/mobile_stat";
    /** 发送日志的定时周期 */
    public static final int SENDING_LOG_TIMER_PERIOD = 30 *1000;
    /**
     * TAG is the log tag used by AdUtil's file helpers and also the base of RES_PREFIX, which
     * becomes "wallet_stastics_", so renaming it changes both. The send timer and session period
     * are each 30*1000 = 30000 ms. The seven-day limit 7*24*3600*1000 = 604800000 is computed in
     * int arithmetic but stays below Integer.MAX_VALUE before it is widened to long.
     */
    public static final String TAG = "wallet_stastics";
    /**
     * wallet各个模块日志存储位置，内部(false) (应用私有目录)；
     * 外部(true)（sd卡）
     */
    public static final boolean CACHE_EXT = true;
    /** 资源前缀 */
    public static final String RES_PREFIX = TAG  + "_";

    /** wallet崩溃过滤字符串 */
    public static final String WALLET_EXCEPTION_FILTER_STRING = "com.baidu.android.pay,com.baidu.balance,com.baidu.bankdetection,com.baidu.fastpay,com.baidu.home,com.baidu.paysdk,com.baidu.personal,com.baidu.scancode,com.baidu.transfer,com.baidu.wallet";

    /**缓存Json文件内容的限制大小 存储日志*/
    public static final int MAX_CACHE_JSON_CAPACITY = 200 * 1024;
    /**缓存Json文件内容的限制大小 存储异常 */
    public static final int MAX_CACHE_JSON_CAPACIT_EXCEPTION = 5 * 1024;
    /** 日志数据最长保存时长 */
    public static final long MAX_LOG_DATA_EXSIT_TIME = 7 * 24 * 3600 *1000; //7天


    /***********************************************************************************/
    /** 开始-------------------参数保留字段--------------------------------- */
    /** Mac地址 */
    public static final String DEVICE_MAC_ID = "head_mac";
    /** 设备号 */
    public static final String CUID_SEC = "head_cuid";
    /** 操作系统 */
    public static final String UA = "head_ua";
    /** 运营商 */
    public static final String OPERATOR = "head_operator";
    /** 连接方式 */
    public static final String LINKED_WAY = "head_linked_way";
    /** 产品ID */
    public static final String PRODUCT_ID = "head_product_id";
    /***********************************************************************************/
    /** 结束-------------------参数保留字段----------------------------------- */


    /***********************************************************************************/
    /** 开始-------------------日志数据格式----------------------------------- */

    /** 事物类型：会话 */
    public static final String SESSION_PART = "session";
    /** 事物类型：事件 */
    public static final String EVENTS_PART = "events";
    /** 事物类型：异常 */
    public static final String EXCEPTION_PART = "exception";

    /**post请求上传 参数： 名称 */
    public static final String POST_PARAM_DATA = "payload";
    /** post请求上传 参数： 签名 */
    public static final String POST_PARAM_SIGN = "sign";

    /** 会话ID */
    public static final String SESSTION_ID ="dim_sess_id";
    /** 会话开始时间 */
    public static final String SESSTION_START_TIME ="dim_sess_st_time";
    /** 会话间浏览页面数  */
    public static final String SESSTION_PAGE_VIEW ="dim_sess_pv";
    /** 会话是否计数  0:未计数 1:计数*/
    public static final String SESSION_COUNTED ="dim_sess_ctd";

    /** 前页面编号  */
    public static final String PAGE_PRE_ID ="dim_prepage_id";
    /** 页面编号  */
    public static final String PAGE_ID ="dim_page_id";
    /** 页面名称 */
    public static final String PAGE_NAME ="dim_page_name";
    /** 页面开始时间 */
    public static final String PAGE_START_TIME ="dim_page_st_time";
    /** 页面结束时间 */
    public static final String PAGE_END_TIME ="dim_page_end_time";
    /** 页面停留时间 */
    public static final String PAGE_DURATION ="dim_page_dur";
    /** 页面实验编号 */
    public static final String EXPERIMENT_ID ="dim_page_exp_no";
    /** 页面订单编号*/
    public static final String ORDER_ID ="dim_page_order_no";
    /** 页面内部编号 */
    public static final String INTERNAL_ID ="dim_page_internal_no";

   /** 事件ID */
    public static final String EVENT_ID ="dim_event_id";
    /** 事件值 */
    public static final String EVENT_VALUE ="dim_event_value";
    /** 事件标签 */
    public static final String EVENT_LABEL ="dim_event_label";
    /** 事件归属 */
    public static final String EVENT_OWNER ="dim_event_owner";
    /** 会话ID */
    public static final String EVENT_SESSION_ID ="dim_session_id";
    /** 发生时间 */
    public static final String EVENT_START_TIME ="dim_event_st_time";
    /** 持续时间  */
    public static final String EVENT_DURATION ="dim_event_dur";

    /** 异常时间 */
    public static final String EXCEPTION_TIME ="dim_excep_time";
    /** 异常内容 */
    public static final String EXCEPTION_CONTENT ="dim_excep_cont";
    /** 异常类型 */
    public static final String EXCEPTION_TYPE ="dim_excep_type";
    /** 设备连接方式 */
    public static final String EXCEPTION_LINE_WAY ="dim_excep_line_way";
    /** 可用内存 */
    public static final String EXCEPTION_FREE_MEMORY ="dim_excep_free_mem";
    /** 总内存 */
    public static final String EXCEPTION_TOTAL_MEMORY ="dim_excep_total_mem";

    /** 会话周期 */
    public static final int SESSION_PERIOD = 30 * 1000;

    /***********************************************************************************/
    /** 开始---------------------文件名定义-------------------------------- */
    /** 异常日志存储文件名定义 */
    public static final String EXCEPT_FILE_NAME = "baf6dbd265b64019b20884be93e10560.json";
    /** 正常日志存储文件名定义 */
    public static final String STAT_CACHE_FILE_NAME = "befe5b2c729481d3a0dea6748aaa7d98.json";
    /***********************************************************************************/
    /** 结束---------------------文件名定义-------------------------------- */

    /** 用作标示是正常上传记录还是发送异常的记录 存储标示*/
    public static final String LOG_TYPE_CRASH = "crash_log";
    /**
     * OFFDUPLICATESENDLOG below is false and, like DEBUG, is a constant, so any code guarded by
     * either flag is fixed when the code is compiled.
     */
    public static final String LOG_TYPE_NORMAL = "normal_log";
    
    /** 是否打开重复发送的过滤功能 */
    public static final boolean OFFDUPLICATESENDLOG = false;
}
