/*
 * Bound plugin service that receives host messages over the IQlinkService binder. It routes each
 * message by its service command name through a ServiceCmdDispatcher to the annotated methods of
 * the ServiceHandler registered in onCreate.
 */
package com.tencent.qlink.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.mobileqq.pluginsdk.PluginService;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.SendMsg;

public class QlinkService extends PluginService {
	
	private ServiceCmdDispatcher dispatcher = new ServiceCmdDispatcher();
	
	private ServiceHandler serviceHandler;

	IQlinkService.Stub binder = new IQlinkService.Stub() {

		@Override
		public void sendMsg(SendMsg msg) throws RemoteException {
			String cmd = msg.getServiceCmd();
			dispatcher.dispatch(cmd, msg);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		serviceHandler = new ServiceHandler();
		dispatcher.registerHandlers(serviceHandler, ServiceHandler.class);
	}
}
