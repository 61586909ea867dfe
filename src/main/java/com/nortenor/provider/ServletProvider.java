/*
 * A servlet whose GET returns a fixed UTF-8 HTML page and whose POST only logs and then falls
 * through to HttpServlet's default handling.
 */
package com.nortenor.provider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletProvider extends HttpServlet {

	private static final long serialVersionUID = -4030708632947854883L;
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("doGet start");
		// The content type is set before getWriter so the writer encodes the non-ASCII body as
		// UTF-8.
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter pw = resp.getWriter();
		StringBuffer sb = new StringBuffer();
		sb.append("<HTML>")
			.append("<HEAD></HEAD>")
			.append("<body> \uc81d\uc77c </body>");
			pw.println(sb.toString());	
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("doPost start");
			// HttpServlet's default doPost answers with a method-not-supported error, so POST
			// requests get no content.
			super.doPost(req, resp);
	}

}
