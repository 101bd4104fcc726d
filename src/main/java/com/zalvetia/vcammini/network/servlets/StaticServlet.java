/*
 * Serves text assets from the website asset folder, chosen by the request's path info. Each file's
 * content is kept in memory after its first read, so later requests skip the asset manager.
 */
package com.zalvetia.vcammini.network.servlets;

import android.content.res.AssetManager;

import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class StaticServlet extends HttpServlet {
	
	/**
	 * Maps the normalized path to the file's text; entries are never removed.
	 */
	private Map<String, String> cache = new ConcurrentHashMap<String, String>();
	/**
	 * Maps extension to content type, and also acts as the allow-list: any other extension gets
	 * 400 before the path is even checked.
	 */
	private Map<String, String> mimeType = new HashMap<String, String>();
	private AssetManager assers;
	
	
	public StaticServlet(AssetManager _assers) {
		assers = _assers;
		
		mimeType.put("js","text/javascript");
		mimeType.put("css","text/css");
		mimeType.put("html","text/html");
		mimeType.put("json","application/json");
	}
	
	// BIG TODO : binary? zip?
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		
		String type = FilenameUtils.getExtension(path);
		if (mimeType.get(type) == null){
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().println("Failed");
			return;
		}
		resp.setContentType(mimeType.get(type));

		// Normalizing with Unix separators collapses dot segments, so "/js/../app.js" becomes
		// "/app.js". A path such as "/../app.js" climbs above the root, yields null and is
		// rejected here.
		String assetPath = FilenameUtils.normalize(path, true);
		if (assetPath == null || !assetPath.startsWith("/")){
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().println("Failed");
			return;
		}
		path = assetPath;

		if (cache.get(path) != null){
			resp.setStatus(200);
			resp.getWriter().println(cache.get(path));
			return;
		}
		
		InputStream ins = null;
		try{
			// A missing asset makes open throw, so the IOException leaves doGet once the finally
			// block has run.
			ins = assers.open("website"+path);
			if (ins != null){
				String content = IOUtils.toString(ins, "UTF-8");
				cache.put(path, content);
				resp.setStatus(200);
				resp.getWriter().println(content);
				return;
			}
		}
		finally{
			Utils.safeClose(ins);
		}
		
		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		resp.getWriter().println("Failed");
	}
}
