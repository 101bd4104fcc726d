/*
 * Serves the on-screen display, reading fresh values from the MachineState singleton on every
 * request. The path "/osd.json" gets a JSON snapshot of time, date, distance, the current
 * on-screen page and the last screenshot value. Any other path gets an HTML page that is read from
 * the assets once, when the servlet is constructed.
 */
package com.zalvetia.vcammini.network.servlets;

import android.content.res.AssetManager;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OSDServlet extends HttpServlet {
	
	private static final boolean DEBUG = false;
	/**
	 * Stays empty if the asset could not be read, so the HTML path then sends an empty body.
	 */
	private String osdTempalte = "";
	
	public OSDServlet(AssetManager assets){
		
		InputStream osdIn = null;
		
		try{
			osdIn = assets.open("website/osd/screen.html");
			osdTempalte = IOUtils.toString(osdIn, "UTF-8");
		}
		catch(Exception e){
			Utils.e(e);
		}
		finally{
			Utils.safeClose(osdIn);
		}
		
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	
		String[] timeDistanceDate = MachineState.getInstance().getTimeDistanceDate();
		String osd = MachineState.getInstance().getCurrentPageOnScreen();
		
		if (osd == null) osd = "";
	
		// Index 0 is time, 1 is date and 2 is distance; a missing array or any other length makes
		// both paths answer 400.
		if (timeDistanceDate == null || timeDistanceDate.length != 3){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().println("");
			return;
		}
		
		response.setStatus(200);
		
		// Only this exact path gets JSON; every other path falls through to the HTML template.
		if ("/osd.json".equals(request.getPathInfo())){
			response.setContentType("text/json");
			JSONObject jo = new JSONObject();
			try {
				
				jo.put("time", timeDistanceDate[0]);
				jo.put("date", timeDistanceDate[1]);
				jo.put("distance", timeDistanceDate[2]);
				jo.put("osd", osd);
				jo.put("screenshot", MachineState.getInstance().getLastScreenshotAt());
				
			} catch (JSONException e) {
				// On a put failure the error is logged and the partly filled object is still sent.
				Utils.e(e);
			}
			
			response.getWriter().println(jo.toString());
			return;
		}
		
		response.setContentType("text/html");
		response.getWriter().println(osdTempalte);
		
	}
	
}
