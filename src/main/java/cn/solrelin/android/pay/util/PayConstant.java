/*
 * Holds shared constants for a payment layer: a format template for a switch request, string keys
 * for per-provider settings, numeric provider codes, and result codes for connection, payment,
 * login and logout. Nothing here computes anything. Callers compare against these values, so
 * changing one changes what every such comparison matches.
 */
package cn.solrelin.android.pay.util;

public class PayConstant {
	public static final String VERSION_CODE = "1.7.4";
	/**
	 * The template has seven placeholders, five %s and two %d, in the order s, s, s, d, d, s, s.
	 * Formatting it with String.format and a non-integer in either %d slot throws
	 * IllegalFormatConversionException.
	 */
	public static final String URL_CHOOSE = "http://pay.vendor.example/switch/%s/%s/%s/%d/%d/%s/%s";

	/**
	 * These select between the default provider and a changed one. They share the numbers 0 and 1
	 * with the CONNEC_ and PAY_STATE_ codes, so the kind of code must be known from context.
	 */
	public static final int COMPANY_CHOOSE_DEFAULT = 0;
	public static final int COMPANY_CHOOSE_CHANGE = 1;

	public static final String META_NAME_DEFAULT_COMPANY = "DEFAULT_COMPANY";

	/**
	 * Most keys equal their constant's name, but several below do not, so match a setting by the
	 * string value rather than by the constant's name.
	 */
	public static final String META_NAME_XM_CHANNEL_CODE = "XM_CHANNEL_CODE";
	public static final String META_NAME_XM_APP_ID = "XM_APP_ID";
	public static final String META_NAME_XM_APP_KEY = "XM_APP_KEY";
	public static final String META_NAME_XM_SDK_VERSION = "XM_SDK_VERSION";

	public static final String META_NAME_KLWW_CHANNEL_CODE = "KLWW_CHANNEL_CODE";
	public static final String META_NAME_KLWW_APP_ID = "me.onemobile.sdk.CLIENT_ID";
	public static final String META_NAME_KLWW_APP_KEY = "me.onemobile.sdk.CLIENT_SECRET";
	public static final String META_NAME_KLWW_SDK_VERSION = "KLWW_SDK_VERSION";
	
	public static final String META_NAME_TP_CHANNEL_ID = "TP_CHANNEL_ID";
	public static final String META_NAME_TP_APP_ID = "TP_APP_ID";
	public static final String META_NAME_TP_SEND_SMS = "TP_SEND_SMS";
	public static final String META_NAME_TP_SDK_VERSION = "TP_SDK_VERSION";
	
	public static final String META_NAME_WIIPAY_CHANNEL_CODE = "WIIPAY_CHANNEL_CODE";
	public static final String META_NAME_WIIPAY_APP_ID = "WIIPAY_APP_ID";
	public static final String META_NAME_WIIPAY_SDK_VERSION = "WIIPAY_SDK_VERSION";
	
	public static final String META_NAME_MM_CHANNEL_CODE = "MM_CHANNEL_CODE";
	public static final String META_NAME_MM_APP_ID = "MM_APP_ID";
	public static final String META_NAME_MM_SDK_VERSION = "MM_SDK_VERSION";
	
	public static final String META_NAME_SKY_CHANNEL_CODE = "SKY_CHANNEL_CODE";
	public static final String META_NAME_SKY_APP_ID = "SKY_APP_ID";
	public static final String META_NAME_SKY_SDK_VERSION = "SKY_SDK_VERSION";
	
	public static final String META_NAME_UNICOM_CHANNEL_CODE = "fidsms";
	public static final String META_NAME_UNICOM_APP_ID = "AppId";
	public static final String META_NAME_UNICOM_SDK_VERSION = "UNICOM_SDK_VERSION";
	
	public static final String META_NAME_UUCUN_CHANNEL_CODE = "UUCUN_CHANNEL_CODE";
	public static final String META_NAME_UUCUN_APP_ID = "UUCUN_APP_ID";
	
	public static final String META_NAME_SOHU_CHANNEL_CODE = "SOHU_CHANNEL_CODE";
	public static final String META_NAME_SOHU_APP_ID = "SOHU_APP_ID";
	public static final String META_NAME_SOHU_SDK_VERSION = "SOHU_SDK_VERSION";
	
	public static final String META_NAME_EGAME_CHANNEL_CODE = "EGAME_CHANNEL";
	public static final String META_NAME_EGAME_APP_ID = "EGAME_APP_ID";
	public static final String META_NAME_EGAME_SDK_VERSION = "EGAME_SDK_VERSION";
	
	public static final String META_NAME_UNICOMONLINE_CHANNEL_CODE = "UNION_CHANNEL_CODE";
	public static final String META_NAME_UNICOMONLINE_APP_ID = "UNION_APP_ID";
	public static final String META_NAME_UNICOMONLINE_SDK_VERSION = "UNICOMONLINE_SDK_VERSION";
	
	/**
	 * -1 marks no provider and lies outside 1000 to 1011. Each of the twelve provider codes below
	 * takes one distinct value in that range, though they are declared out of numeric order.
	 */
	public static final int COM_CODE_NONE = -1;

	public static final int COM_CODE_TOTALPAY = 1000;


	public static final int COM_CODE_UUCUN = 1007;

	public static final int COM_CODE_SOHU = 1006;


	public static final int COM_CODE_EGAME = 1002;

	public static final int COM_CODE_MM = 1003;
	
	public static final int COM_CODE_TOM = 1005;
	
	public static final int COM_CODE_SKY = 1008;
	
	public static final int COM_CODE_XIAOMI = 1009;
	
	public static final int COM_CODE_KLWW = 1010; 
	
	public static final int COM_CODE_UNICOMONLINE = 1011;
	
	public static final int COM_CODE_BX = 1001;
	
	public static final int COM_CODE_UNICOM = 1004;

	/**
	 * Connection results reuse 0 and 1, the same numbers as the failed and success payment states.
	 */
	public static final int CONNEC_FAILED = 0;
	public static final int CONNEC_SUCCESS = 1;

	/**
	 * Payment, login and logout states never share a number: payment uses 0 to 7 and 13, login 8,
	 * 9 and 12, and logout 10 and 11. So one int tells both the kind of result and its outcome.
	 */
	public static final int PAY_STATE_FAILED = 0;
	public static final int PAY_STATE_SUCCESS = 1;
	public static final int PAY_STATE_CANCEL = 2;

	public static final int PAY_STATE_ERROR = 3;

	public static final int PAY_STATE_PASS = 4;
	public static final int PAY_STATE_REPEAT = 5;
	public static final int PAY_STATE_RUNING = 6;
	public static final int PAY_STATE_NOLOGIN = 7;
	/**
	 * Timeout takes 13, the number just after the login and logout codes, not 8.
	 */
	public static final int PAY_STATE_TIMEOUT = 13;

	public static final int LOGIN_STATE_SUCCESS = 8;
	public static final int LOGIN_STATE_FAILED = 9;
	public static final int LOGIN_STATE_RUNING = 12;

	public static final int LOGOUT_STATE_SUCCESS = 10;
	public static final int LOGOUT_STATE_PAILED = 11;

}
