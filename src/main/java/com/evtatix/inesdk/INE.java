/*
 * Gives Java access to the native "INE" library through one shared instance. Most operations pass
 * a text command and an sdkName to a native method and return its result unchanged or lightly
 * reshaped. getIpFlowData reorders the fields of each traffic line. sendPackageRule rewrites
 * package names in a rule into app uids before sending it. startMessageServer binds a UDP port and
 * starts a MessageServerThread with whatever callback was set beforehand.
 */
package com.evtatix.inesdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evtatix.inesdk.utils.Constants;
import com.evtatix.inesdk.utils.InnerLog;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class INE
{
	static {
		// Runs once, when the class is first loaded, so the library is present before any native
		// method is called. If it fails, an UnsatisfiedLinkError is thrown here.
		java.lang.System.loadLibrary("INE");
	}
	
	private static INE instance = null;
	private INE()
	{
		
	}
	public static INE getSystem()
	{
		if(null == instance)
			instance = new INE();
		return instance;
	}
			
	/**
	 * 设置通知回调，启动消息服务时传给消息线程
	 */
	public void setNotificationCallback(TunnelNotificationCallback notification)
	{
		// This is read only inside startMessageServer, so it must be set before that call. Setting
		// it later does not reach a thread that is already running.
		_callback = notification;
	}

	  
	/**
	 *外部调用setNotificationCallback之后，该变量会指向用户自己实现的回调接口
	 */
	TunnelNotificationCallback _callback;
		
	
	/**
	 * @return 通道流量统计
	 */
	public List<String> getIpFlowData()
	{
		ArrayList<String> ret = null;
		InnerLog.i("INE","Constants.Path.BASE = "+Constants.Path.BASE);
		String status = getIpFlow(Constants.Path.BASE);
		try
		{
			StringBuilder sb = new StringBuilder();			
			StringReader sr = new StringReader(status);
			BufferedReader reader = new BufferedReader(sr);
			String s;
			ret = new ArrayList<String>();
			while(null != (s = reader.readLine()))
			{
				// Splits on single spaces and reorders fields so the first one moves to the end.
				// For example, "a b c d e f g" becomes "b,c,d,e,f,a". Fields after the sixth are
				// dropped, and lines with fewer than six fields are skipped.
				String[] strs = s.split(" ");
				if(strs.length < 6)
					continue;
				sb.setLength(0);
				sb.append(strs[1]).append(",").append(strs[2]).append(",").append(strs[3]).append(",").append(strs[4]).append(",").append(strs[5]).append(",").append(strs[0]);
				ret.add(sb.toString());
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a null status making StringReader throw, returns null instead
			// of a partial list.
			ret = null;
		}
		return ret;
	}
	/**
	 * 获取历史流量
	 * @return　历史流量，结果为空字符串时返回null
	 */
	public String getHistoryFlow()
	{
		String result = sendMessage("gethistoryflow", Constants.Path.BASE);
		// An empty reply becomes null, and a null reply passes through as null.
		if(null != result && result.length() == 0)
			return null;
		return result;
	}
	
	/**
	 * 清除流量
	 * @param sdkName 用户注册sdk时的名字
	 */
	public void clearHistoryFlow(String sdkName)
	{
		 // sdkName goes into the command text. The call itself is always routed with
		 // Constants.Path.BASE.
		 sendMessage("clearhistoryflow "+sdkName, Constants.Path.BASE);
	}
	
	//停止vpn之前调用方法
	public void beforeStopVpn()
	{
		sendMessage("beforestopvpn", Constants.Path.BASE);
	}
	
	/**
	 * 启动本地连接信道，若信道无法被连接，则返回-1，否则返回本地端口号
	 */
	public int startMessageServer()
	{
		int ret = -1;
		// Tries ports 6666 through 19999 in turn and keeps the first that binds. If none binds, it
		// returns -1 and starts no thread.
		int port = 6666;
		DatagramSocket s= null;
		while(port < 20000)
		{
			try
			{
				s = new DatagramSocket(port);
			}
			catch(Exception e)
			{
				port ++;
				continue;
			}
			break;
		}
		if(null == s)
			return ret;
		_mst = new MessageServerThread();
		_mst.server_socket = s;
		_mst._callback = this._callback;
		_mst.start();
		return port;
	}
	
	/**
	 * 将分流规则中的包名改为相应应用的uid后发送
	 */
	public void sendPackageRule( String rule, String sdkName, Context context)
	{
		Method m = null;
		Class[] argClass = {String.class,Integer.TYPE};
		try
		{
			// If PackageManager has no getPackageUid(String, int), the rule is sent without being
			// rewritten.
			m = PackageManager.class.getMethod("getPackageUid", argClass);
			if(null == m)
			{
				sendapp(rule, sdkName);
				return;
			}
		}
		catch(Exception e)
		{
			sendapp(rule, sdkName);
			return;
		}
		PackageManager pm = context.getPackageManager();
		StringBuilder sb = new StringBuilder();
		String[] strs = rule.split("\n");
		for(int i = 0; i < strs.length; i ++)
		{
			String s1 = strs[i].trim();
			// Lines starting with '#' are copied as they are, after trimming.
			if(s1.startsWith("#"))
			{
				sb.append(s1).append("\n");
				continue;
			}
			String[] fields = s1.split(",");
			// For a line such as "x, com.app, a, b", the first field is replaced by "domain" and
			// the second by the uid, giving "domain,10123, a, b". The later fields are not
			// trimmed. Lines with two fields or fewer, or whose package lookup throws, are kept
			// unchanged.
			if(fields.length > 2)
			{
				String pkgName = fields[1].trim();
				try 
				{
					// Passes 0 as the int argument of getPackageUid.
					int uid = (Integer)m.invoke(pm, pkgName, new Integer(0));
					sb.append("domain").append(",");
					sb.append(uid).append(",");
					for(int j = 2;  j < fields.length - 1; j++)
						sb.append(fields[j]).append(",");
					sb.append(fields[fields.length - 1]).append("\n");
				}
				catch(Exception e) 
				{
					sb.append(s1).append("\n");
				}
			}
			else
			{
				sb.append(s1).append("\n");
			}
		}
		InnerLog.e("haha", "haha 5555 " + sb.toString());
		// Sends the rewritten rule with the caller's sdkName.
		sendapp(sb.toString(), sdkName);
	}
	
	//获取当前手机abi类型
	public native String getABI();
	//日志
	public native String getRuntimeLog(String sdkName);
	//清除日志
	public native void clearRuntimeLog(String sdkName);
	
	//发送文件描述符
	public native int sendfd(int fd, String sdkName);
	//关闭连接
	public native void jniclose(int fd);
	//发送规则字符串
	public native void sendapp(String ruleString, String sdkName);	
	//发送规则字符串
	public native void sendrule(String ruleString, String sdkName);
	//获取流量字符串
	public native String getIpFlow(String sdkName);
	//线程实体
	MessageServerThread _mst;
	//发送消息
	protected native String sendMessage(String message, String sdkName);
	public native void exec(String command);
	
}
