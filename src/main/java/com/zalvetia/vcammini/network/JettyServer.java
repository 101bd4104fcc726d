/*
 * Runs an embedded Jetty HTTP server on port 5000 that routes request paths to servlets. Static
 * assets, SDP, screenshot, subscribe and unsubscribe have their own mappings, and every other path
 * goes to the OSD servlet. start and stop log failures instead of throwing them.
 */
package com.zalvetia.vcammini.network;

import android.content.res.AssetManager;

import com.zalvetia.vcammini.network.servlets.OSDServlet;
import com.zalvetia.vcammini.network.servlets.SDPServlet;
import com.zalvetia.vcammini.network.servlets.ScreenshotServlet;
import com.zalvetia.vcammini.network.servlets.StaticServlet;
import com.zalvetia.vcammini.network.servlets.SubscribeServlet;
import com.zalvetia.vcammini.network.servlets.UnsubscribeServlet;
import com.zalvetia.vcammini.utils.Utils;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;


public class JettyServer {

    private org.eclipse.jetty.server.Server server = null;

    public JettyServer(AssetManager assets) {
        // Replaces Jetty's process-wide logger before the server is built.
        Log.setLog(new NoJettyLogging());

        server = new org.eclipse.jetty.server.Server(5000);

        // The context is created with session support and serves from the root path.
        ServletContextHandler context = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);

        context.addServlet(new ServletHolder(new StaticServlet(assets)),
                "/static/*");
        context.addServlet(new ServletHolder(new SDPServlet()), "/sdp");
        context.addServlet(new ServletHolder(new ScreenshotServlet()),
                "/screenshot.jpg");
        context.addServlet(new ServletHolder(new SubscribeServlet()),
                "/subscribe");
        context.addServlet(new ServletHolder(new UnsubscribeServlet()),
                "/unsubscribe");
        context.addServlet(new ServletHolder(new OSDServlet(assets)), "/*");
    }

    public void start() {
        try {
            server.start();
        } catch (Exception e) {
            Utils.e(e);
        }
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            Utils.e(e);
        }
    }

}
