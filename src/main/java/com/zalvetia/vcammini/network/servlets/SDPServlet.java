/*
 * Returns the session description text from MachineState with its placeholders filled in. The
 * local IP address is always filled in; the audio and video ports are filled in only for the
 * subscriber whose address matches the caller.
 */
package com.zalvetia.vcammini.network.servlets;

import com.zalvetia.vcammini.domian.MobileClient;
import com.zalvetia.vcammini.system.MachineState;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class SDPServlet extends HttpServlet {
	
	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		String mSdpString = MachineState.getInstance().getSdpString();
		
		mSdpString = StringUtils.replace(mSdpString, "destIPAddr", MachineState.getInstance().getLocalIpAddress());
		
		Iterator<MobileClient> iter = MachineState.getInstance().getValidSubscribers();
		// The stored IP is compared to the lowercased remote address, and with no match both port
		// placeholders stay in the text. For a match with audio port 5004, "theAudioPort" becomes
		// "5004".
		while(iter.hasNext()){
			MobileClient mc = iter.next();
			if (mc.getIP().equals(request.getRemoteAddr().toLowerCase())){
				mSdpString = StringUtils.replace(mSdpString, "theAudioPort",String.valueOf(mc.getAudioPort()));
		        mSdpString = StringUtils.replace(mSdpString, "theVideoPort",String.valueOf(mc.getVideoPort()));
		        break;
			}
		}
		
		response.setContentType("text/plain");
		response.setStatus(200);
		response.getWriter().println(mSdpString);
	}
	
}
