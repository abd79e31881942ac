/*
 * Holds the string ids for statistics events, in sections for the payment flow, card entry,
 * passwords, SMS, transfers, the home page and lbs pay. The public static final fields are
 * compile-time constants, so their values are copied into the classes that use them, and a change
 * needs those classes recompiled. The lbs fields lack final, so they are read at run time and can
 * be reassigned, which changes the id for every later reader. Every value here is non-empty, which
 * matters because StatService drops empty eventIds.
 */
package com.baidu.wallet.base.stastics;

/**
 * MTJ统计定制统计类
 */
public final class StatServiceEvent {

    /**
     * The private constructor keeps other classes from creating instances; the class only holds
     * constants.
     */
    private StatServiceEvent() {
    }

    /**
     * 支付开始
     */
    public static final String PAY_START = "paystart";

    /**
     * 支付初始化
     */
    public static final String INIT = "init";

    /**
     * 创建订单
     */
    public static final String CREATE_ORDER = "createOrder";

    /**
     * 创建订单错误
     */
    public static final String CREATE_ORDER_ERROR = "createOrderError";

    /**
     * Ids compare as exact strings, so "onekeyClickpay" and "onekeyClickPay" would be two
     * different events. Reuse this value only through the constant.
     */
    public static final String ONE_KEY_CLICK_PAY = "onekeyClickpay";// 渠道一键支付按钮点击

    /**
     * This id and the next four share the "onekeyClick" prefix and differ only in their suffix, so
     * each choice is counted under its own id.
     */
    public static final String ONE_KEY_CLICK_SCORE = "onekeyClickScore";// 渠道一键积分抵扣选择

    public static final String ONE_KEY_CLICK_CREDIT = "onekeyClickCredit";// 渠道一键信用卡抵扣选择

    public static final String ONE_KEY_CLICK_BALANCE = "onekeyClickBalance";// 渠道一键余额抵扣选择

    /**
     * Separate from ADD_NEW_BANK_CARD ("addNewBankCard"); the two are different event ids.
     */
    public static final String ONE_KEY_CLICK_NEWCARD = "onekeyClickNewcard";// 渠道一键新卡抵扣选择

    public static final String ONE_KEY_CLICK_CONTINUE = "onekeyClickContinue";// 渠道一键继续添加按钮点击

    /**
     * Distinct from CHECK_PASSWORD ("checkPassword") and CLICK_PAY_PWD ("clickPayPwd"); each is
     * its own id.
     */
    public static final String CHECK_CLICK_PWD = "checkClickPwd";

    /**
     * A single id for the button. Different buttons can only be told apart through the label
     * argument, which StatService passes separately from the eventId.
     */
    public static final String RESULT_CLICK_BTN = "resultClickBtn";

    /**
     * 渠道绑卡页点击支付
     */
    public static final String BIND_CLICK_PAY = "bindclickPay";

    /**
     * The acceptance ids (ACCEPT_SUCCESS, ACCEPT_FAIL) are separate strings from the result ids
     * below (PAY_SUCCESS, PAY_FAIL), so request acceptance and the final outcome are counted
     * apart.
     */
    public static final String ONE_KEY_PAY_ACCEPT_SUCCESS = "onekeyPayAcceptSuccess";// 渠道一键支付请求受理成功

    /**
     * Same suffix as the one-key id above but with the "bind" prefix, so the two flows never share
     * an id.
     */
    public static final String BIND_PAY_ACCEPT_SUCCESS = "bindPayAcceptSuccess";// 渠道绑卡支付请求受理成功

    public static final String ONE_KEY_PAY_ACCEPT_FAIL = "onekeyPayAcceptFail";// 渠道一键支付请求受理失败

    public static final String BIND_PAY_ACCEPT_FAIL = "bindPayAcceptFail";// 渠道绑卡支付请求受理失败

    /**
     * Final-outcome id for the one-key flow; BIND_PAY_SUCCESS is its bind-flow counterpart.
     */
    public static final String ONE_KEY_PAY_SUCCESS = "onekeyPaySuccess";// 渠道一键支付成功

    public static final String BIND_PAY_SUCCESS = "bindPaySuccess";// 渠道绑卡支付成功

    /**
     * The failure count has this id, while the failure detail has its own,
     * ONE_KEY_PAY_FAIL_DETAIL.
     */
    public static final String ONE_KEY_PAY_FAIL = "onekeyPayFail";// 渠道一键支付失败

    /**
     * Bind-flow counterpart of ONE_KEY_PAY_FAIL; its detail id is BIND_PAY_FAIL_DETAIL.
     */
    public static final String BIND_PAY_FAIL = "bindPayFail";

    /**
     * 渠道一键支付失败详单
     */
    public static final String ONE_KEY_PAY_FAIL_DETAIL = "onekeyPayFailDetail";

    /**
     * 渠道绑卡支付失败详单
     */
    public static final String BIND_PAY_FAIL_DETAIL = "bindPayFailDetail";

    /**
     * 支付耗时
     */
    public static final String TIME_PAY = "timePay";

    /**
     * 忘记密码
     */
    public static final String FORGET_PWD = "forgetPWD";

    /**
     * 查找支付密码
     */
    public static final String FIND_PWD = "findPWD";

    /**
     * 支付全过程耗时
     */
    public static final String TIME_ALL_PAY = "timeAllPay";

    /**
     * 新用户设置免密
     */
    public static final String PWDSETANDCONFIRMACTIVITY_PASSFREE = "newCustomerChangePassFree";
    /**
     * 免密设置保存
     */
    public static final String PASSWORDFREEACTIVITY_PASSFREE = "passfreeSaveSetting";

    /**
     * 老用户设置免密
     */
    public static final String PWDPAYACTIVITY_PASSFREE = "oldCustomerSetPassFree";

    /**
     * 点击可用支付渠道跳转按钮
     */
    public static final String CLICK_SUPPORT_CARD = "clickSupportCard";

    /**
     * 点击输入卡号
     */
    public static final String CLICK_INPUT_CARD_NO = "clickInputCardNo";

    /**
     * 点击输入持卡人姓名
     */
    public static final String CLICK_INPUT_TRUE_NAME = "clickInputTrueName";

    /**
     * 点击输入身份证号
     */
    public static final String CLICK_INPUT_ID_CARD = "clickInputIdCard";

    /**
     * 点击输入手机号
     */
    public static final String CLICK_INPUT_MOBILE_NO = "clickInputMobileNo";

    /**
     * 点击输入有效期
     */
    public static final String CLICK_INPUT_DATA = "clickInputDate";

    /**
     * 点击输入CVV2
     */
    public static final String CLICK_INPUT_CVV2 = "clickInputCvv2";

    /**
     * 点击输入短信验证码
     */
    public static final String CLICK_INPUT_VCODE = "clickInputVcode";

    /**
     * 点击验证码提示
     */
    public static final String CLICK_VCODE_TIP = "clickVcodeTip";

    /**
     * 点击设置支付密码输入框
     */
    public static final String CLICK_SET_PWD = "clickSetPwd";

    /**
     * 点击确认密码
     */
    public static final String CLICK_CONFIRM_PWD = "clickConfirmPwd";

    /**
     * 点击选用优惠券
     */
    public static final String CLICK_COUPON = "clickCoupon";

    /**
     * 点击支付密码输入框
     */
    public static final String CLICK_PAY_PWD = "clickPayPwd";

    /**
     * 点击可选支付方式
     */
    public static final String CLICK_PAY_TYPE = "clickPayType";

    /**
     * 首次点击下一步
     */
    public static final String NEXT_FIRST = "firstNext";

    /**
     * 信用卡第二步下一步(1)
     */
    public static final String NEXT_SECOND_CREDIT1 = "secondCreditNext1";

    /**
     * 信用卡第二步下一步(2)
     */
    public static final String NEXT_SECOND_CREDIT2 = "secondCreditNext2";

    /**
     * 第二次点击下一步
     */
    public static final String NEXT_SECOND = "secondNext";

    /**
     * 第三次点击下一步
     */
    public static final String NEXT_THIRD = "thirdNext";

    /**
     * 获取卡片信息接口
     */
    public static final String GET_CARD_INFO = "getCardInfo";

    /**
     * 卡片信息查验接口
     */
    public static final String CARD_CHECK = "cardCheck";

    /**
     * 短信验证
     */
    public static final String VERIFY_SMS = "verifySms";

    /**
     * 绑卡
     */
    public static final String BIND_CARD = "bindCard";

    /**
     * 补全卡信息
     */
    public static final String COMPLETE_CARD = "completeCard";

    /**
     * 创建密码接口
     */
    public static final String CREATE_PASSWORD = "createPassword";

    /**
     * 修改密码接口
     */
    public static final String MODIFY_PASSWORD = "modifyPassword";

    /**
     * 检验支付密码接口
     */
    public static final String CHECK_PASSWORD = "checkPassword";

    /**
     * 找回密码
     */
    public static final String FIND_PASSWORD = "findPassword";

    /**
     * 计算优惠券接口
     */
    public static final String CALCU_COUPON = "calcuCoupon";

    /**
     * 余额支付
     */
    public static final String BALANCE_PAY = "balancePay";

    /**
     * 信用卡付款
     */
    public static final String CREDIT_PAY = "creditPay";

    /**
     * A generic result word with no feature prefix, unlike the ids above, so the same string can
     * be paired with any eventId, for example as a label.
     */
    public static final String COMMON_SUCCESS = "success";

    /**
     * Counterpart of COMMON_SUCCESS, with the value "failure".
     */
    public static final String COMMON_FAILURE = "failure";

    /**
     * 短信验证码接口耗时
     */
    public static final String TIME_SMS = "timeSms";

    /**
     * 验证短信失败。
     */
    public static final String VERFY_SMS_FAIL = "verifySmsFail";

    /**
     * 验证短信成功。
     */
    public static final String VERIFY_SMS_SUCCESS = "verifySmsSuccess";

    /**
     * 自动识别短信。
     */
    public static final String RECOGNIZE_SMS = "recognizeSms";

    /**
     * 得到短信验证码
     */
    public static final String GET_SMS_CODE = "getSmsCode";

    /**
     * 自动获取手机号码失败
     */
    public static final String AUTO_FILL_PHONE_FAIED = "autofillphoneFaied";

    /**
     * 转账记录达到上限
     */
    public static final String TRANS_RECORD_LIMIT = "transRecordLimit";

    /**
     * 手机充值达到上限
     */
    public static final String PHONE_CHARGE_LIMIT = "phoneChargeLimit";

    /**
     * 转账记录界面确认转账
     */
    public static final String TRANS_RECORD_CONFIRM_PAY = "transRecordConfirmPay";

    /**
     * 新绑银行卡
     */
    public static final String ADD_NEW_BANK_CARD = "addNewBankCard";

    /**
     * 解绑银行卡
     */
    public static final String UNBIND_BANK_CARD = "unbindBankCard";

    /**
     * 修改密码成功
     */
    public static final String MODIFY_PWD_SUCCESSFULLY = "modifyPwdSuc";
    /**
     * 找回密码成功
     */
    public static final String REGET_PWD_SUCCESSFULLY = "reGetPwdSuc";

    /**
     * 修改支付密码入口点击
     */
    public static final String MODIFY_PWD_LAYOUT_CLICK = "modifyPwdLayoutClick";
    /**
     * 优惠券去支付点击
     */
    public static final String DISCOUNT_TO_PAY_CLICK = "discountToPayClick";

    /**
     * 进入转账首页
     */
    public static final String ENTER_TRANSFER_HOMEPAGE = "enterTransferHomePage";
    /**
     * 进入转账至另一钱包页面
     */
    public static final String ENTER_TRANSFER_ACCOUNT_PAGE = "enterTransferAccountPage";
    /**
     * 进入转账至另一钱包确认页面
     */
    public static final String ENTER_TRANSFER_ACCOUNT_CONFIRM_PAGE = "enterTransferAccountConfirmPage";
    /**
     * 进入转账至银行卡界面
     */
    public static final String ENTER_TRANSFER_BANKCARD_PAGE = "enterTransferBankCardPage";

    /**
     * 进入转账至银行卡确认页面
     */
    public static final String ENTER_TRANSFER_BANKCARD_CONFIRM_PAGE = "enterTransferBankCardConfirmPage";

    /**
     * 收验证码短信为空
     */
    public static final String NULL_SMS_LENTH = "smsLengthNull";

    /**
     * 验证码短信格式不符
     */
    public static final String NULL_SMS_STYLE = "smsStyleNull";

    /**
     * 安全提示
     */
    public static final String SECURITY_PROTECTION_PROMPT = "securityProtectionPrompt";

    /**
     * 下载安全支付
     */
    public static final String SECURITY_PROTECTION_DOWNLOAD = "securityProtectionDownload";

    /**
     * 升级安全支付
     */
    public static final String SECURITY_PROTECTION_UPGRADE = "securityProtectionUpgrade";

    /**
     * 拉起安全支付
     */
    public static final String SECURITY_PROTECTION_LAUNCH = "securityProtectionLaunch";

    /**
     * Distinct from the lbs back ids (LBS_KEY_BACK, LBS_TITLE_BACK), so leaving the cash desk and
     * pressing back are reported under different ids.
     */
    public static final String QUIT_CASHDESK = "quitCashDesk";

    /**
     * 通过scheme进入支付。
     */
    public static final String SCHEME_PAY_ENTER = "schemePayEnter";

    /*****************************
     * 我的钱包二级事件id begin
     ********************************/
    // 用户中心,点击标题
    public static final String WALLET_HOME_VIP_EVRNTID_TITLE_INFO3 = "newHome3ClickTitle";
    // 用户中心，点击登录
    public static final String WALLET_HOME_VIP_EVRNTID_LOGIN = "newHome3ClickLogin";
    // 用户中心，点击返现
    public static final String WALLET_HOME_VIP_EVRNTID_CASHBACK = "newHome3ClickCashBack";
    // 用户中心，点击余额栏目
    public static final String ASSET_EVRNTID_BALANCE = "newHomeClickBalance";
    // 用户中心，点击银行卡栏目
    public static final String ASSET_EVRNTID_MY_BANK = "newHomeClickCards";
    // 用户中心，点击积分栏目
    public static final String ASSET_EVRNTID_WALLET_SCORE = "newHomeClickPoints";
    // 用户中心，点击优惠券栏目
    public static final String ASSET_EVRNTID_COUPON = "newHomeClickCoupon";
    // 用户中心，点击交易记录栏目
    public static final String ASSET_EVRNTID_RECORD = "newHomeClickTradeList";

    // 用户中心，付款码相关
    public static final String PAYCODE_EVENTID_SCANNER = "newHomePageQRCode";
    /**
     * Shares the "newHomePage" prefix with PAYCODE_EVENTID_SCANNER; the two pay-code ids differ
     * only in their suffix.
     */
    public static final String PAYCODE_EVENTID_SCANCODE = "newHomePageBScanC";

    // 用户中心，点击返现栏目
    public static final String ASSET_EVRNTID_WALLET_CASHBACK = "newHomeClickCashBack";
    // 用户中心，点击服务栏目
    public static final String SERVICE_EVENTID = "newHomePageService";
    // 用户中心，广告位广告关闭按钮
    public static final String SERVICE_EVENTID_AD_CLOSE = "newHomePageAdClose";
    // 用户中心，广告位广告点击
    public static final String SERVICE_EVENTID_AD_CLICK = "newHomeAdClick";
    // 旧版用户中心，点击列表项
    public static final String OLDHOME_CLICK_EVENTID = "oldHomePageClickItem";

    /**************************** 我的钱包二级事件id end ********************************/

    /*******************************************
     * lbs pay
     *******************************************/
    /**
     * 调用getpay接口
     */
    public static String LBS_API_GET_PAY = "lbsApiGetPay";
    /**
     * 进入cashier
     */
    public static String LBS_API_GET_CASHIER = "lbsApiGetCashier";
    /**
     * cashier点击确认支付
     */
    public static String LBS_DO_PAY_CLICK = "lbsDoPayClick";
    /**
     * 用户选择支付宝支付的结果
     */
    public static String LBS_ALIPAY = "lbsAliPayRet";
    /**
     * 收到支付宝短信
     */
    public static String RECEIVE_ALIPAY_SMS = "receiveAlipaySms";
    /**
     * 用户选择百度支付的结果
     */
    public static String LBS_BAIDU_PAY = "lbsBaiduPayRet";
    /**
     * 用户选择银联支付的结果
     */
    public static String LBS_UINON_PAY = "lbsUinonPayRet";
    /**
     * 用户选择快捷支付的结果
     */
    public static String LBS_FAST_PAY = "lbsFastPayRet";
    /**
     * 更多支付方式按钮点击
     */
    public static String LBS_MORE_CHANNELS = "lbsMoreChannels";
    /**
     * 用户选择wx支付的结果
     */
    public static String LBS_WXPAY = "lbsWXPayRet";
    /**
     * 用户选择ipay支付的结果
     */
    public static String LBS_IPAY_PAY = "lbsIpayPayRet";
    /**
     * lbs支付过程
     */
    public static String LBS_PAY = "lbsPay";

    /**
     * lbs支付总金额统计
     */
    public static String LBS_PAY_AMOUNT = "lbsPayAmount";

    /**
     * lbs 支付页面返回键点击
     */
    public static String LBS_KEY_BACK = "lbsKeyBack";
    /**
     * lbs支付页标题返回点击
     */
    public static String LBS_TITLE_BACK = "lbsTitleBack";
    /***************************** lbs pay end *************************************************/
}
