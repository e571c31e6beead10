/*
 * Turns error codes or free text into toasts posted through an Android Handler. pushError may be
 * called from any thread, and the toast appears on the thread whose looper the handler was built
 * on. The message carries the text in obj and the toast duration in arg1.
 */
package com.norsato.ui.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsato.tern.util.Misc;

public class ErrorHandler extends Handler {
	public static final int NETWORK_ERROR = 0x1;
	public static final int CONNECT_TIMEOUT = 0x2;
	public static final int SERVER_ERROR = 0x3;
	public static final int UNDEFINED = 0x4;
	public static final int FORBIDDEN = 0x5;

	public ErrorHandler(Application context){
		m_Context = context;
	}
	@Override
	public void handleMessage(Message msg){
		// Text that is blank after trimming shows no toast.
		CharSequence text = Misc.toString(msg.obj);
		text = text.toString().trim();
		if(text.length()>0)
			Toast.makeText(m_Context,Misc.toString(msg.obj) , msg.arg1).show();
	}

	/**
	 * Duration starts short. A network error shows long only when no network is connected, and
	 * FORBIDDEN always shows long. A code not in the switch sends a message with no text.
	 */
	public void pushError(int error){
		Message msg = new Message();
		msg.arg1 = Toast.LENGTH_SHORT;
		switch(error){
		case NETWORK_ERROR:
			if(isNetworkAvailable()){
				msg.obj = "网络故障";
			}else{
				msg.obj = "无网络连接";
				msg.arg1 = Toast.LENGTH_LONG;
			}

			break;
		case CONNECT_TIMEOUT:
			msg.obj = "连接超时";
			break;
		case SERVER_ERROR:
			msg.obj = "服务器忙";
			break;
		case UNDEFINED:
			msg.obj = "未知错误";
			break;
		case FORBIDDEN:
			msg.obj = "验证错误,请重新登录";
			msg.arg1 = Toast.LENGTH_LONG;
		}
		sendMessage(msg);
	}

	/**
	 * True as soon as any network reports connected. False when the service or its network list is
	 * missing.
	 */
	private boolean isNetworkAvailable()
	{
		boolean result  = false;
		ConnectivityManager connectivity = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return result;

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info == null)
			return result;

		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Free text always shows as a long toast.
	 */
	public void pushError(String str){
		Message msg = new Message();
		msg.obj = str;
		msg.arg1 = Toast.LENGTH_LONG;
		sendMessage(msg);
	}


	private Application m_Context;
}
