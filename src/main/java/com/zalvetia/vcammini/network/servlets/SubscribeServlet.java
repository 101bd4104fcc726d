/*
 * Keeps the caller, by its lowercased remote address, as a subscriber of the stream on the video
 * and audio ports it posts, and answers "ok"; bad or missing ports get 400.
 */
package com.zalvetia.vcammini.network.servlets;

import com.zalvetia.vcammini.domian.MobileClient;
import com.zalvetia.vcammini.system.MachineState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubscribeServlet extends HttpServlet {
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		MobileClient mc;
		try {
			mc = new MobileClient(Integer.parseInt(req.getParameter("video")),
					Integer.parseInt(req.getParameter("audio")), req.getRemoteAddr().toLowerCase());
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!mc.isValid()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		MachineState.getInstance().touchSubscriber(mc);

		response.getWriter().println("ok");
	}
}
