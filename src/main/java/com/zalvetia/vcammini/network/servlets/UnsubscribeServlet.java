/*
 * Drops the caller from the subscriber list, keyed by its lowercased remote address, and always
 * answers "ok" whatever the removal did.
 */
package com.zalvetia.vcammini.network.servlets;

import com.zalvetia.vcammini.system.MachineState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnsubscribeServlet extends HttpServlet {
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		MachineState.getInstance().removeSubscriber(req.getRemoteAddr().toLowerCase());
		
		response.getWriter().println("ok");
	}
}
