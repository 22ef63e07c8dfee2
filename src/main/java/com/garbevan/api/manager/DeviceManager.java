/*
 * Builds the device-transfer request (the session, the IMEI sent as udid, and a SHA verifier) and
 * runs it as a DeviceTransferTask on the controller's HTTP service, returning the started task.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.DeviceTransferTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * [Garbevan SDK Public]
 */
final public class DeviceManager {

	/**
	 * [GarbevanSDKInternal]
	 */
    public final DeviceTransferTask transfer(String session, String imei, DeviceManagerListener listener){
        HTTPService http_service = GarbevanController.getInstance().getHttpService();
        DeviceTransferTask result = new DeviceTransferTask(http_service, listener);
        result.execute(paramsTransferDevice(session, imei));
        return result;
    }
    public List<BasicNameValuePair> paramsTransferDevice(String session, String imei){
        List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
        result.add(new BasicNameValuePair("session",session));
        result.add(new BasicNameValuePair("udid",imei));
        
        String game_secret = "";
        // With no controller the game secret stays empty, so the verifier hashes the IMEI alone.
        if(GarbevanController.getInstance() != null)
            game_secret = GarbevanController.getInstance().getConfig().getGameSecret();
        else
            PNLog.w(LogFilter.DEVICE, "GarbevanController doesn't have instance.");
        String verifier = game_secret + imei;
        // The verifier is the SHA of the game secret followed by the IMEI, joined as plain
        // strings.
        result.add(new BasicNameValuePair("verifier",MiscUtil.getSHA(verifier)));
        return result;
    }

}
