/*
 * Holds the integer codes and Chinese message strings the SDK uses to report VPN start failures,
 * VPN status and proxy server errors. Codes sit in the 3000 range and are grouped by nested class.
 * No value is repeated across the groups, so a single int identifies its condition. Many message
 * strings share a field name with a code, which is how a code can be paired with its text. Some
 * codes have no same-named message, and some messages have no same-named code.
 */
package com.evtatix.inesdk;

public class Const {
	/**
	 * The values 1 and 2 lie outside the 3000 range used by the nested classes, so they cannot be
	 * confused with an error or status code.
	 */
	public static final int INE_WIFIIN = 1;
	public static final int INE_WEBJHOST = 2;
	/**
	 * 启动INE VPN错误值
	 *
	 */
	public static final class StartVpnErrorCode
	{
		/**
		 * 用户拒绝授权
		 */
		public static final int INE_USER_REFUSED = 3025;
		
		/**
		 * 未安装VPN或VPN服务不可用
		 */
		public static final int INE_VPN_NOTOPEN = 3026;
		
		/**
		 * 启动VpnService时发生异常
		 */
		public static final int INE_VPN_PREPARE_NULL = 3004;
		
		/**
		 * 向INE Service注册并初始化时发生异常
		 */
		public static final int INE_SERVER_INIT_FAIL = 3006;
		/**
		 * 非可启动状态
		 */
		public static final int INE_ERROR_INE_STATE = 3007;
		
		/**
		 * 系统确认对话框未找到
		 */
		public static final int ACTIVITY_NOT_FOUND_EXCEPTION = 3008;
		
		/**
		 * 无效的INE代理信息
		 */
		public static final int INE_INVALID_PROXY = 3005;
		/**
		 * 解析域名IP失败
		 */
		public static final int INE_DOMAIN_RESOVLE_FAIL = 3009;
		/**
		 * vpn启动失败
		 */
		public static final int INE_START_FAIL_VPN = 3012;
		/**
		 * 参数为空
		 */
		public static final int INE_PARAMET_ERROR = 3041;
		
		/**
		 * authkey错误
		 */
		public static int INE_AUTHKEY_ERROR = 3044;
	}
	
	/**
	 * Message texts that go with the codes. For example, INE_INVALID_PROXY here pairs by name with
	 * code 3005, but INE_USER_SELECT_CANCEL is the text for INE_USER_REFUSED (3025) under a
	 * different name.
	 */
	public static final class errorMessage
	{
		/**
		 * 用户拒绝授权
		 */
		public static final String INE_USER_SELECT_CANCEL = "用户选择取消启动INE";
		/**
		 * 启动VpnService时发生异常
		 */
		public static final String INE_VPN_PREPARE_NULL = "启动VpnService时发生异常";
		
		/**
		 * Text for StartVpnErrorCode.INE_INVALID_PROXY (3005).
		 */
		public final static String INE_INVALID_PROXY = "无效的代理";
		

		/**
		 * INE服务初始化发生异常
		 */
		public static final String INE_SERVER_INIT_FAIL = "INE服务初始化失败";
		
		/**
		 * VPN运行状态非法
		 */
		public static final String INE_ERROR_INE_STATE = "非可启动状态，请稍后重试";


		/**
		 * Activity激活失败
		 */
		public static final String ACTIVITY_NOT_FOUND_EXCEPTION = "System ConfirmDialog Not Found Exception";

		/**
		 * 解析域名IP失败
		 */
		public static final String INE_DOMAIN_RESOVLE_FAIL = "域名解析失败";
		
		/**
		 * INE_CONNECT_SUCCESS matches vpnStatus.INE_CONNECT_SUCCESS (3022) by name.
		 * INE_STOP_SUCCESS and INE_STOP_FAILED have no code with the same name, so any pairing
		 * with 3024 or 3045 goes by meaning rather than by field name.
		 */
		public static final String INE_START_FAIL_VPN = "vpn启动失败";
		public static final String INE_CONNECT_SUCCESS = "vpn启动成功";
		public static final String INE_STOP_SUCCESS = "vpn断开成功";
		public static final String INE_STOP_FAILED = "vpn断开失败";
		/**
		 * 参数为空
		 */
		public static final String INE_PARAMET_ERROR = "参数为空";
		/**
		 * authkey错误
		 */
		public static final String INE_AUTHKEY_ERROR = "authkey错误";
		/**
		 * 连接异常
		 */
		public static final String INE_PROXY_DISCONNECTED = "连接异常";
		
		/**
		 * 终端与代理连接建立
		 */
		public static final String INE_PROXY_CONNECTED = "远端服务器连接成功";

		/**
		 * VPN异常断开
		 */
		public static final String INE_PROXY_ABNORMAL_DISCONNECT = "VPN异常断开";

		/**
		 * 与代理的连接建立失败
		 */
		public static final String INE_PROXY_CONNECTION_FAILED = "远端服务器连接失败";

		/**
		 * token不存在
		 */
		public static final String INE_PROXY_TOKEN_NOT_EXISTS = "Token不存在";

		/**
		 * token错误
		 */
		public static final String INE_PROXY_TOKEN_ERROR = "Token错误";

		/**
		 * 流量耗尽
		 */
		public static final String INE_PROXY_TRAFFIC_EXCEED = "流量耗尽";

		/**
		 * token过期
		 */
		public static final String INE_PROXY_TOKEN_EXPIRED = "token过期";

		/**
		 * 节点错误
		 */
		public static final String INE_PROXY_NODE_ERROR = "节点错误";

		/**
		 * 时间戳错误
		 */
		public static final String INE_PROXY_TIMESTAMP_ERROR = "时间戳错误";
		/**
		 * extra参数错误
		 */
		public static final String INE_PROXY_PARAM_MISSING = "extra参数错误";
		
		/**
		 * Text for ProxyServerErrorCode.INE_PROXY_AUTH_FAILED (3043).
		 */
		public static final String INE_PROXY_AUTH_FAILED = "认证错误";

	}
	/**
	 * Status codes reported when a connection succeeds or ends. 3023 is not assigned anywhere in
	 * this class.
	 */
	public static final class vpnStatus
	{
		public static int INE_CONNECT_SUCCESS = 3022;
		
		public static int INE_DISCONNECT_SUCCESS = 3024;
		

	}
	/**
	 * Codes run 3027 through 3040 without gaps, then 3042, 3043 and 3045. They skip 3041 and 3044
	 * because StartVpnErrorCode uses those, so a new code must avoid every value already taken in
	 * both groups. APP_ID, DB, PROXY, ROAMING and DISCONNECT_FAILED have no same-named message.
	 */
	public static final class ProxyServerErrorCode
	{
		/**
		 * 终端与代理的连接建立失败
		 */
		public static int INE_PROXY_CONNECTION_FAILED = 3027;
		
		/**
		 * 终端与代理连接建立
		 */
		public static int INE_PROXY_CONNECTED = 3028;
		
		/**
		 * 连接异常
		 */
		public static int INE_PROXY_DISCONNECTED = 3029;

		/**
		 * VPN异常断开
		 */
		public static int INE_PROXY_ABNORMAL_DISCONNECT = 3030;

		/**
		 * token不存在
		 */
		public static int INE_PROXY_TOKEN_NOT_EXISTS = 3031;

		/**
		 * token错误
		 */
		public static int INE_PROXY_TOKEN_ERROR = 3032;

		/**
		 * 流量耗尽
		 */
		public static int INE_PROXY_TRAFFIC_EXCEED = 3033;

		/**
		 * token过期
		 */
		public static int INE_PROXY_TOKEN_EXPIRED = 3034;

		/**
		 * 节点错误
		 */
		public static int INE_PROXY_NODE_ERROR = 3035;

		/**
		 * 时间戳错误
		 */
		public static int INE_PROXY_TIMESTAMP_ERROR = 3036;

		/**
		 * app id错误
		 */
		public static int INE_PROXY_APP_ID_ERROR = 3037;

		/**
		 * 操作DB错误
		 */
		public static int INE_PROXY_DB_ERROR = 3038;

		/**
		 * 代理错误
		 */
		public static int INE_PROXY_PROXY_ERROR = 3039;

		/**
		 * 漫游
		 */
		public static int INE_PROXY_ROAMING = 3040;

		/**
		 * extra参数错误
		 */
		public static int INE_PROXY_PARAM_MISSING = 3042;

		/**
		 * 认证错误
		 */
		public static int INE_PROXY_AUTH_FAILED = 3043;
		
		//关闭连接失败
		public static int INE_DISCONNECT_FAILED = 3045;
	}
}
