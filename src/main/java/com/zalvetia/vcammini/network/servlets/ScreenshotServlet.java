/*
 * Serves the last screenshot JPEG that MachineState holds, or 404 while there is none.
 */
package com.zalvetia.vcammini.network.servlets;

import com.zalvetia.vcammini.system.MachineState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScreenshotServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		// Read once into a local, so the null check, the length header and the body written below
		// all use the same array.
		byte[] jpeg = MachineState.getInstance().getLastScreenshot();
		if (jpeg == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("image/jpeg");
		// Content-Length comes from that array, so it matches the bytes written in the single call
		// below.
		response.setContentLength(jpeg.length);
		response.getOutputStream().write(jpeg);
	}
}
