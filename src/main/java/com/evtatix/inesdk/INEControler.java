/*
 * Controls a VPN service from the app side through one process-wide instance that binds to
 * INEService over AIDL and sends it start and stop requests. connect checks the ConnectParam and
 * derives the key, cipher, dns and auth strings. It merges the caller's rule text with the proxy
 * lines, pushes the result to INE.getSystem(), builds a Config, and hands over to startINE.
 * startINE either opens StartVPN for VPN consent or calls serviceStart directly, and serviceStart
 * needs a bound bgService, which initINEServer provides. Results arrive asynchronously on the
 * callback stub, which updates ineState and forwards to the registered INECallback.
 */
package com.evtatix.inesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import cc.dorledex.major1.jni.JNI;
import com.evtatix.inesdk.iniResolve.IniUtil;
import com.evtatix.inesdk.sdkEntity.ConnectParam;
import com.evtatix.inesdk.sdkEntity.ModuleFields;
import com.evtatix.inesdk.sdkEntity.Params;
import com.evtatix.inesdk.utils.Console;
import com.evtatix.inesdk.utils.Constants;
import com.evtatix.inesdk.utils.InnerLog;
import com.evtatix.inesdk.utils.Utils;
import com.evtatix.inesdk.utils.WiFiinPreferences;
import com.evtatix.inesdk.utils.WifiinJsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * INE服务控制类(单例)
 */
public class INEControler {
	private static String tag = "INEControler";
	/**
	 * Single shared instance, created on the first getInstance call that has a non-null context.
	 */
	private static INEControler ineControler = null;
	
	/**
	 * Stays null until INEServiceConnection.onServiceConnected stores the proxy, so every remote
	 * call is guarded by a null check.
	 */
	private IIneService bgService = null; // 与服务端通讯的aidl
	public Context mContext = null; // 程序上下文
	/**
	 * Built only by a connect call that passes validation; serviceStart reports INE_INVALID_PROXY
	 * while it is still null.
	 */
	private Config config = null;
	private INECallback ineCallback = null;
	private int iconId = 0;
	private String activity = "";
	private String notifyMsg = "";
	private String content = "";
	private String channelId = "";
	/**
	 * 1 while connect is running, 2 once the service reports started, 4 after a stop, failure or
	 * service loss; it is refreshed from the service whenever bgService is bound.
	 */
	private int ineState = 4; // 保存代理服务端的状态
	private ConnectParam startParams;
	/**
	 * Raw rule text from setAppFilterRule or setRuleFile, merged with the proxy lines by
	 * IniUtil.createProxyGroupRuleFile.
	 */
	private String userRuleFile;//用户的分流规则
	/**
	 * Chooses how rules reach the native side: true sends them as a package rule, false sends an
	 * empty package rule and then a general rule.
	 */
	private boolean isAppRule = true;
	
	/**
	 * 构造方法，初始化数据目录
	 * @param mContext 上下文
	 */
	private INEControler(Context mContext) {
		// Only the application context is kept, so this long-lived singleton does not hold on to a
		// short-lived Activity.
		this.mContext = mContext.getApplicationContext();
		Constants.Path.BASE = mContext.getApplicationInfo().dataDir;
		// The trailing slash lets file names be appended directly, so "/data/user/0/pkg" becomes
		// "/data/user/0/pkg/" and install then chmods "/data/user/0/pkg/ine-pdd".
		if (!Constants.Path.BASE.endsWith("/")) {
			Constants.Path.BASE += "/";
		}
		InnerLog.e(tag,"Path.BASE=" + Constants.Path.BASE);
	}

	/**
	 * 获取实例
	 * @param mContext 上下文
	 * @return 实例
	 */
	public static INEControler getInstance(Context mContext) {
		// Returns null instead of throwing, so callers must check the result.
		if (mContext == null) {
			return null;
		}

		//验签
		JNI.getInstance().verified(mContext.getApplicationContext());
		
		InnerLog.e(tag,"getInstance 被调用1");
		// Double-checked locking: only the first non-null context builds the instance, and
		// contexts passed later are used only for the signature check.
		if (ineControler == null) {
			synchronized (INEControler.class) {
				if (ineControler == null) {
					InnerLog.e(tag,"getInstance 被调用2");
					ineControler = new INEControler(mContext);
				}
			}
		}

		// Each call refreshes the cached state from the bound service; on a RemoteException the
		// previous cached value is kept.
		if (ineControler != null) {
			if (ineControler.bgService != null) {
				// 记录VPN状态
				try {
					ineControler.ineState = ineControler.bgService.getState();
				} catch (RemoteException e) {
					InnerLog.e(tag,
							"ineControler.bgService.getState() exception ="
									+ e.toString());
					e.printStackTrace();
				}
				InnerLog.e(tag,"==================ineControler.ineState=" + ineControler.ineState);

			}
		}

		return ineControler;
	}

	/**
	 * 对接过程中，业务方注册回调类
	 * @param ineCallback 回调类
	 */
	public void setCallback(final INECallback ineCallback) {
		this.ineCallback = ineCallback;
	}

	/**
	 * Falls back to the cached ineState when the service is unbound or the remote call fails.
	 */
	public int getINEState() {
		InnerLog.e(tag,"getINEState() 被调用" + ineState);
		if (bgService != null) {
			try {
				ineState = bgService.getState();
				InnerLog.e(tag,"---------2------------" + ineState);
			} catch (RemoteException e) {
				InnerLog.e(tag,"getINEState() exception " + e.toString());
			}
		}
		InnerLog.e(tag,"getINEState() 被调用" + ineState);

		return ineState;
	}

	public void connect(Context mContext,
						final ConnectParam startParams,
					    int isAppRule,
						String vpnNickName,
						int iconId,
						String activity,
						String notifyMsg,
						String content,
						String channelId,
						INECallback callback) {

		ineState = 1;
		this.iconId = iconId;
		this.activity = activity;
		this.notifyMsg = notifyMsg;
		this.content = content;
		this.channelId = channelId;
		// Without a callback no error can be reported, so it returns silently, leaving ineState at
		// 1.
		if (callback == null) {
			InnerLog.e(tag,"callback == null");
			return;
		}

		InnerLog.e(tag, "VERSION=1.2.7");

		if(mContext==null){
			callback.vpnStartError(Const.StartVpnErrorCode.INE_PARAMET_ERROR,"参数为空");
			return ;
		}
		
		// Token, dns, ip and authKey must all be non-null and non-empty, and at least one line is
		// required; otherwise INE_PARAMET_ERROR is reported before any state is stored.
		if(startParams==null  || startParams.getAuthKey()==null || startParams.getToken()==null ||
				startParams.getDns() == null || startParams.getIp() == null ||
				startParams.getAuthKey().isEmpty() || startParams.getToken().isEmpty() ||
				startParams.getDns().isEmpty() || startParams.getIp().isEmpty() ||
				startParams.getLines()==null || startParams.getLines().size() <= 0){
			callback.vpnStartError(Const.StartVpnErrorCode.INE_PARAMET_ERROR,"参数为空");
			return ;
		}
		
		this.ineCallback = callback;
		this.mContext = mContext.getApplicationContext();
		
		this.startParams = startParams;
		
        String auth = "";
        String token = startParams.getToken();
        String dns = "";
        String encryptKey = "";
        String encryptType = "";
        String extraDns = startParams.getDns();
        String orderId = "";
        String userId = "";
        
    	int port = startParams.getPort();
        int smartTime = startParams.getSmartTime();
        String dnsType = startParams.getDnsType();
        
        String ip = startParams.getIp();
        // A null result means the server address could not be resolved; startINE turns this into
        // onStartFail with INE_DOMAIN_RESOVLE_FAIL.
        String domainResolve = Utils.domainResolve(ip);
        if (domainResolve == null) {
        	startINE(Const.StartVpnErrorCode.INE_DOMAIN_RESOVLE_FAIL, callback);
        	return;
        }
        
        // Route list handed to Config as its last argument.
        String strIp = "0.0.0.0/0,192.168.0.0/16, 10.0.0.0/8";
        
        // This isAppRule is the int parameter, not the boolean field. Mode 1 decrypts authKey into
        // a Params JSON, and mode 2 uses authKey itself as the key. Any other value leaves
        // encryptKey, encryptType, dns and auth as empty strings and still continues.
        if(isAppRule == 1){
        	
        	String authJson = Utils.getEncryptordec(startParams.getAuthKey(),false);
        	if (authJson != null && authJson.length() > 0) {
        		InnerLog.e(tag,"authKey received");
        		Params params = WifiinJsonUtils.JsonToObj(authJson,
						Params.class);
        		if (params == null) {
        			startINE(Const.StartVpnErrorCode.INE_AUTHKEY_ERROR, callback);
        			return;
        		}
        		encryptKey = params.getEncryptKey();
        		encryptType = params.getEncryptType();
        		dns = "wifiin-ss|" + extraDns +"|0|"+dnsType;
        		userId = params.getUserId();
        		orderId = params.getOrderId();
        		// Seven pipe-separated fields, the first left empty: token, a fixed package tag,
        		// orderId, userId, "0" and a fixed version string.
        		auth = "|" + token + "|com.evtatix.enterprise|" + orderId + "|" + userId +"|0|2.5.2.1";
        	}else{
        		startINE(Const.StartVpnErrorCode.INE_AUTHKEY_ERROR, callback);
    			return;
        	}        	
        	
        }else if(isAppRule == 2){
        	
        	// In mode 2 the cipher is fixed and authKey is passed through without decryption.
        	encryptKey = startParams.getAuthKey();
        	encryptType = "aes-256-cfb";
        	dns = "chinanet|"+ extraDns+"|0|"+dnsType;
        	// Mode 2 has only four fields, the last being the cp order number, for example
        	// "|t|com.evtatix.enterprise|n".
        	auth = "|"+token+"|com.evtatix.enterprise|"+startParams.getCpOrderNo();
        	
        }
        
        
        //拼接规则方法
        String ruleFile = IniUtil.createProxyGroupRuleFile(this.userRuleFile, this.startParams.getLines() , encryptKey, encryptType).toString();
        
        // Reads the boolean field set by the last setAppFilterRule or setRuleFile call (default
        // true). The empty package rule sent first in the else branch clears any earlier app rule
        // before the general rule is sent.
        if (this.isAppRule) {
        	InnerLog.e(tag, "设置app规则文件"+ruleFile);
        	INE.getSystem().sendPackageRule(ruleFile, Constants.Path.BASE, this.mContext);
        }else{
        	INE.getSystem().sendPackageRule("", Constants.Path.BASE, this.mContext);
        	InnerLog.e(tag, "设置普通规则文件"+ruleFile);
        	INE.getSystem().sendrule(ruleFile, Constants.Path.BASE);
        }
        
        
        // Arguments are positional and must follow the Config constructor order; serviceStart
        // passes this object unchanged to bgService.start.
        config = new Config(
                startParams.isSmart(),
                smartTime,
                false,
                false,
                false,
                startParams.isDnsOverTcp(),
                startParams.isUdpOverTcp(), //udp是否通过tcp转发
                vpnNickName, // vpn昵称
                domainResolve, // 域名解析过的ip
                encryptKey, // 密钥
                encryptType, // 加密算法
                port,
                4090,// mtu 默认传4090
                0, // vpn服务端超时时间, 默认为0
                dns, // dns
                auth,
                extraDns,
                strIp); // ip段
        
    	// State 1 tells startINE to proceed normally rather than report an error.
    	startINE(1,callback);

	}

	/**
	 * 已准备好内部参数，进入真正的开启vpn操作
	 * @param state 1：正常开启;其他：错误操作
	 * @param callback 回调类
	 */
	private void startINE(int state, INECallback callback) {
		if (state == 1) {
			try {
				// Returns null when this app already holds VPN consent, and otherwise returns the
				// intent for the system consent dialog.
				Intent intent = VpnService.prepare(mContext);
				
				if (intent != null) {
					// 需要用户授权VPN，由StartVPN界面申请
					Intent startIntent = new Intent(mContext, StartVPN.class);
					// FLAG_ACTIVITY_NEW_TASK is required because mContext is an application
					// context, not an Activity.
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					mContext.startActivity(startIntent);
				} else {
					InnerLog.e(tag,"intent == null");
					// Any value other than 6 or 7 makes serviceStart proceed with the actual
					// start.
					serviceStart(5);
				
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			    callback.vpnStartError(Const.StartVpnErrorCode.INE_VPN_PREPARE_NULL,"启动VpnService时发生异常");
			    InnerLog.e(tag,"启动VpnService时发生异常:"+e.toString());
            }
        } else if(state == Const.StartVpnErrorCode.INE_DOMAIN_RESOVLE_FAIL){
        	onStartFail(Const.StartVpnErrorCode.INE_DOMAIN_RESOVLE_FAIL, "域名解析失败");
        } else if(state == Const.StartVpnErrorCode.INE_AUTHKEY_ERROR){
        	onStartFail(Const.StartVpnErrorCode.INE_AUTHKEY_ERROR, "authkey错误");
		}
	}

	/**
	 * 断开SDK服务
	 * @param mContext 上下文
	 */
	public void disconnect(Context mContext) {
		InnerLog.e(tag,"下线被用户调用");
		
		reStopINE();
	}
	

	/**
	 * Clearing ruleMap makes getCurrentRule return null. The stop result arrives later as state 4
	 * on the callback stub.
	 */
	private void reStopINE(){
		
		ruleMap = null;
		serviceStop();
		
	}
	
	
	/**
	 * Stores the rule and selects app-rule mode for the next connect. When the service already
	 * reports state 2 and lines are present, the merged rule is also pushed at once. Any exception
	 * yields false.
	 */
	public boolean setAppFilterRule(String userRuleFile) {
		
		try {
			if (userRuleFile == null || userRuleFile.length() < 0) {
				return false;
			}

			InnerLog.e(tag,"用户传递进来的规则 = "+userRuleFile);

			isAppRule = true;
			
			this.userRuleFile = userRuleFile;
			
			if ((getINEState() == 2)
					&& startParams != null && startParams.getLines() !=null && startParams.getLines().size()> 0) {

				// The authKey is decoded as connect does. If this yields null, the rule is still
				// stored and true is returned, but nothing is pushed.
				Params params = WifiinJsonUtils.JsonToObj(Utils.getEncryptordec(startParams.getAuthKey(), false), Params.class);
				
				if(params != null){

					String ruleFile = IniUtil.createProxyGroupRuleFile(
							userRuleFile, startParams.getLines() , params.getEncryptKey(), params.getEncryptType()).toString();
					InnerLog.e(tag, "合并后的规则文件2" + ruleFile);
					INE.getSystem().sendPackageRule(ruleFile, Constants.Path.BASE, mContext);
					
				}

			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			InnerLog.e(tag,"ineSDK failed to rewrite app file");
		}
		return false;
	}
	
	

	/**
	 * Last map accepted by setINERule; cleared by disconnect.
	 */
	private Map<String, String> ruleMap = null;

	/**
	 * 设置SDK的加速规则
	 * @param ruleMap (key:流量类型，value:具体规则)
	 * @return 规则替换是否成功
	 */
	public boolean setINERule(Map<String, String> ruleMap) {
		// The saved "module_config" JSON supplies the ModuleFields, with an empty ModuleFields
		// when none is stored. Only non-empty converter output is sent and remembered, so a
		// rejected map keeps the previous ruleMap.
		InnerLog.e(tag,"setINERule()被调用");
		ModuleFields moduleFields = null;

		String jsonStr = WiFiinPreferences.getString(mContext,
				"module_config");
		if (jsonStr != null && jsonStr.length() > 0) {
			moduleFields = WifiinJsonUtils.JsonToObj(jsonStr,
					ModuleFields.class);
		}

		if (moduleFields == null) {
			moduleFields = new ModuleFields();
		}

		boolean flag = false;
		jsonStr = IniUtil.ruleMapToFile(ruleMap, moduleFields);

		if (jsonStr != null && jsonStr.length() > 0) {
			flag = true;
			this.ruleMap = ruleMap;
			InnerLog.e(tag,jsonStr);

			INE.getSystem().sendrule(jsonStr, Constants.Path.BASE);
		}
		return flag;
	}

	/**
	 * 获取当前流量类型的配置属性
	 * @return 流量类型解析后的Map<String, String>封装
	 */
	public Map<String, String> getCurrentRule() {

		return ruleMap;
	}
	
	
	
	/**
	 * Counterpart of setAppFilterRule for general-rule mode. While running, it sends an empty
	 * package rule before the general rule, in the same order connect uses.
	 */
	public boolean setRuleFile(String userRuleFile) {
		
		try {
			if (userRuleFile == null || userRuleFile.length() < 0) {
				return false;
			}

			InnerLog.e(tag,"用户传递进来的非app规则 = "+userRuleFile);

			isAppRule = false;
			
			this.userRuleFile = userRuleFile;
			
			if ((getINEState() == 2)
					&& startParams != null && startParams.getLines() !=null && startParams.getLines().size()> 0) {
				
				Params params = WifiinJsonUtils.JsonToObj(Utils.getEncryptordec(startParams.getAuthKey(), false), Params.class);
				
				if(params != null){

					String ruleFile = IniUtil.createProxyGroupRuleFile(
							userRuleFile, startParams.getLines() , params.getEncryptKey(), params.getEncryptType()).toString();
					InnerLog.e(tag, "合并后的规则文件3" + ruleFile);
					INE.getSystem().sendPackageRule("", Constants.Path.BASE, mContext);
					INE.getSystem().sendrule(ruleFile, Constants.Path.BASE);
					
				}

			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			InnerLog.e(tag,"ineSDK failed to rewrite app file");
		}
		return false;
	}

	/**
	 * 取出运行的Log,每次获取都会清空本次已经取出的
	 * @return 运行log
	 */
	public String getRuntimeLog() {
		// Read and then clear, so a second call returns only what was logged after the first.
		String log = INE.getSystem().getRuntimeLog(Constants.Path.BASE);
		InnerLog.e("----->", log);
		INE.getSystem().clearRuntimeLog(Constants.Path.BASE); // 读取后清空
		return log;
	}

	/**
	 * 6 means the user declined consent and 7 means the system dialog was missing; any other value
	 * needs both config and bgService. A thrown exception is reported with code -1.
	 */
	protected void serviceStart(int state) {
		if(state == 6){
			InnerLog.e(tag,"userSelect=用户选择取消启动INE");
			onStartFail(Const.StartVpnErrorCode.INE_USER_REFUSED,
					"用户选择取消启动INE");
		}else if(state == 7){
			InnerLog.e(tag, "userSelect=System ConfirmDialog Not Found Exception");
			onStartFail(Const.StartVpnErrorCode.ACTIVITY_NOT_FOUND_EXCEPTION,
					"System ConfirmDialog Not Found Exception");
		}else{
			try {
				if(config == null){
					InnerLog.e(tag,"serviceStart() config 为空了");
					onStartFail(Const.StartVpnErrorCode.INE_INVALID_PROXY,
							"无效的代理");
					return;
				}
				
				if (bgService != null) {
					InnerLog.e(tag,"serviceStart() bgService != null");
					// The stub is registered before each start because state 4 unregisters it, and
					// the start result would otherwise be lost.
					bgService.registerCallback(callback);
					bgService.start(config, iconId, activity, notifyMsg, content,
							channelId);
				} else {
					InnerLog.e(tag,"serviceStart() bgService 为空了");
					onStartFail(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL,
							"INE服务初始化失败");
				}
			} catch (Exception e) {
				InnerLog.e(tag,"serviceStart() exception -->" + e.toString());
				e.printStackTrace();
				onStartFail(-1, e.toString());
			}
		}
	}

	private void serviceStop() {
		if (bgService != null) {
			try {
				// Registered for the stopped state even when the service is stopped already.
				bgService.registerCallback(callback);
				bgService.stop();
			} catch (RemoteException e) {
				InnerLog.e(tag,"serviceStop() exception!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化INE服务
	 */
	public void initINEServer() {
		// Binds only once; a SecurityException from binding is logged and swallowed, leaving
		// bgService null.
		try {
			if (bgService == null) {
				InnerLog.e(tag,"====bgService == null========");
				bindService(mContext);
			} else {
				InnerLog.e(tag,"====bgService != null========");
			}
		} catch (SecurityException e) {
			InnerLog.e(tag,"attachService() exception!--->" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 绑定服务
	 * @param mContext 上下文
	 */
	public void bindService(Context mContext) {
		if(mContext!=null){
			Intent startservice = new Intent(mContext, INEService.class);
			String pkgName = mContext.getPackageName();
			// The action is Constants.Action.SERVICE formatted with this app's package name.
			startservice.setAction(String.format(Constants.Action.SERVICE,pkgName));
			// Binding gives the AIDL proxy, and startService also starts the service, so it keeps
			// running after this connection unbinds.
			boolean flag = mContext.bindService(startservice,
					new INEServiceConnection(),
					Context.BIND_AUTO_CREATE);
			this.mContext.startService(startservice);
			InnerLog.e(tag,"bindService = " + flag);
		}else{
			InnerLog.e(tag,"context is null,bind service fail ! ");
		}
		
	}

	/**
	 * On connect it stores the proxy, reports bindServiceBack(true), registers the stub and reads
	 * the state. The native executables are installed only when the service is not already running
	 * (state other than 2).
	 */
	private class INEServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if(service == null){
				InnerLog.e(tag,"==================service == null=========================");
			}
			
			bgService = IIneService.Stub.asInterface(service);
			
			if(ineCallback != null){
				InnerLog.e(tag, " 向外通知绑定成功");
				ineCallback.bindServiceBack(true);
			}else{
				InnerLog.e(tag, " ineCallback == null");
			}
			InnerLog.e(tag,"==================onServiceConnected=========================");
			if (callback != null) {
				try {
					bgService.registerCallback(callback);
				} catch (Exception e) {
					InnerLog.e(tag,"INEServiceConnection.onServiceConnected() exception!" + e.toString());
				}
			}
			try {
				if (bgService != null) {
					ineState = bgService.getState();
					InnerLog.e(tag,"==================ineState="+ineState);
					if (ineState != 2) {
						INEControler.this.onServiceConnected();
					}
				}
			} catch (RemoteException e) {
				InnerLog.e(tag,"==RemoteException = " + e.toString());
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			InnerLog.e(tag,"===================== -1 ====================");
			if (callback != null) {
				try {
					if (bgService != null) {
						bgService.unregisterCallback(callback);
					}
				} catch (Exception e) {
					InnerLog.e(tag,"INEServiceConnection.onServiceDisconnected() exception!");
				}
			}

			INEControler.this.onServiceDisconnected();
		}
	}

	private IIneServiceCallback.Stub callback = new IIneServiceCallback.Stub() {

		@Override
		public void stateChanged(int state, String msg) throws RemoteException {
			// 2 reports success and 4 reports a stop, 1 and 3 are ignored, and every other value
			// is treated as an error code and forwarded to vpnStartError.
			InnerLog.e(tag,"=====state="+state+ "=========msg="+msg+"===========");
			switch (state) {
			case 2:
				ineState = 2;
				onStartSuccess();
				break;
			case 4:
				if (bgService != null) {
					// After a stop the stub is unregistered. It is registered again by
					// serviceStart, serviceStop or a new service connection, so other events
					// between a stop and the next start are not received.
					bgService.unregisterCallback(callback);
				}
				onStopSuccess();
				break;
			case 1:
			case 3:
				break;
			default:
				onStartFail(state, msg);
				break;
			}
		}

		@Override
		public void trafficUpdated(String inspeed,
				String outspeed,
                String intotal,
                String outtotal,
                long inbytes,
                long outbytes,
                long inpks,
                long outpks) throws RemoteException {

			// inspeed is reported as the download rate and outspeed as the upload rate.
			currentRate(inspeed, outspeed);
			// currentTotalTrafficData takes (download, upload), so outbytes is reported as the
			// download total and inbytes as the upload total.
			currentTotalTrafficData(outbytes, inbytes);

		}

		@Override
		public void proxyServerCallback(int code ,String message)
				throws RemoteException {

			InnerLog.e(tag, "代理服务器返回的消息 code = "+code + "   message = "+message);
			if (ineCallback != null) {
				ineCallback.proxyServerStatusChanged(code, message);
			}
			
		}
	};

	private void onServiceConnected() {
		installInBackground();
	}

	/**
	 * Sets state 4 and reports INE_PROXY_ABNORMAL_DISCONNECT whether or not a VPN was running.
	 */
	private void onServiceDisconnected() {
		InnerLog.e(tag,"服务异常中断");
		ineState = 4;//记录vpn状态
		{//代理异常断连
			if (ineCallback != null) {
				ineCallback.proxyServerStatusChanged(Const.ProxyServerErrorCode.INE_PROXY_ABNORMAL_DISCONNECT,
						"VPN异常断开");
			}
		}
	}

	/**
	 * Copying assets and running shell commands are kept off the thread that delivers the service
	 * connection.
	 */
	private void installInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				install();
			}
		}).start();
	}

	/**
	 * Copies the assets for the reported ABI into Constants.Path.BASE, then marks each of the five
	 * executables executable in a single command batch, for example "chmod 755 <BASE>ine-pdd".
	 */
	private void install() {
		String abi = INE.getSystem().getABI();
		InnerLog.e(tag,"System.getABI() = "+abi);
		Utils.copyAssets(mContext, abi);
		String[] executables = { "ine-pdd", "ine-res", "ine-tul", "ine-lol",
				"ine-tus" };
		List<String> arr = new ArrayList<String>();
		for (String s : executables) {
			arr.add("chmod 755 " + Constants.Path.BASE + s);
		}
		Console.runCommand(arr.toArray(new String[0]));
	}

	private void onStartSuccess() {
		if (ineCallback != null) {
			InnerLog.e(tag,"start success!");
			ineCallback.vpnStatusChanged(Const.vpnStatus.INE_CONNECT_SUCCESS,
					"vpn启动成功");
		}
	}

	/**
	 * Resets ineState to 4 even when no INECallback is registered, so getINEState reflects the
	 * failure.
	 */
	private void onStartFail(int code, String msg) {
		ineState = 4;//记录vpn状态
		if (ineCallback != null) {
			InnerLog.e(tag,code+"  "+msg);
			ineCallback.vpnStartError(code, msg);
		}
	}

	/**
	 * Also resets ineState to 4 when no INECallback is registered.
	 */
	private void onStopSuccess() {
		ineState = 4;// 记录vpn状态
		if (ineCallback != null) {
			InnerLog.e(tag,"stop success!");
			ineCallback.vpnStatusChanged(Const.vpnStatus.INE_DISCONNECT_SUCCESS,
					"vpn断开成功");
		} else {
			InnerLog.e(tag,"ineCallback == null");
		}
	}

	private void currentTotalTrafficData(long downLoadTotal, long uploadTotal) {

		if (ineCallback != null) {
			ineCallback.currentTotalTrafficData(downLoadTotal, uploadTotal);
		}
	}

	private void currentRate(String downLoadRate, String uploadRate) {

		if (ineCallback != null) {
			ineCallback.currentRate(downLoadRate, uploadRate);
		}
	}
	

	/**
	 * 日志的开启关闭
	 * @param isLog true:打开日志;false：关闭日志
	 */
	public void switchLog(boolean isLog){
		InnerLog.isLog = isLog;
		WiFiinPreferences.setBoolean(mContext, "isLog", isLog);
	}



}
