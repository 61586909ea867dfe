/*
 * One instance acts as a single user: every get or submit replaces url, status and body with the
 * final response after redirects. submit reads the current body for the form action and hidden
 * inputs, so it must follow a get or submit that returned a page with a form. One cookie store
 * serves every site and picks cookies by URI, which is how sessionId reads a given site's session.
 */
package com.nortenor.web;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser-less client for the SSO pages: keeps cookies, follows redirects, and posts a page's
 * form (the auto-POST forms) with the page as Referer.
 */
class Browser {
	/**
	 * Only the first form, with a double-quoted action as its first attribute, is found.
	 */
	private static final Pattern ACTION = Pattern.compile("<form action=\"([^\"]*)\"");
	/**
	 * Matches only hidden inputs whose attributes come in the order type, name, value.
	 */
	private static final Pattern INPUT = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");
	/**
	 * Numeric character references, decimal as &#65; or hex as &#x41;.
	 */
	private static final Pattern ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

	/**
	 * A null store means the default in-memory store; every cookie is accepted.
	 */
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * NORMAL follows redirects except from https to http.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** Whether posts send the page as Referer, as browsers do. */
	boolean referer = true;
	String url;
	int status;
	String body;

	Browser get(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).GET());
	}

	/**
	 * Submits the page's form (and the extra name, value pairs), as its onload script does.
	 */
	Browser submit(String... extra) throws Exception {
		StringBuffer form = new StringBuffer();
		Map<String, String> all = fields();
		// An extra pair replaces a hidden field of the same name and keeps its position; new names
		// go at the end.
		for (int i = 0; i < extra.length; i += 2) {
			all.put(extra[i], extra[i + 1]);
		}
		for (Iterator<Map.Entry<String, String>> it = all.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> field = it.next();
			// Each name and value is URL-encoded and the pairs are joined with &.
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		// The action is resolved against the current page URL, so a relative action works.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url).resolve(action()))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		if (referer) {
			request.header("Referer", url);
		}
		return send(request);
	}

	String action() {
		Matcher m = ACTION.matcher(body);
		// Returns the first action, unescaped, or null when the page has no form.
		return m.find() ? unescape(m.group(1)) : null;
	}

	Map<String, String> fields() {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// A repeated name keeps the last value, in the position of its first occurrence.
		for (Matcher m = INPUT.matcher(body); m.find();) {
			fields.put(m.group(1), unescape(m.group(2)));
		}
		return fields;
	}

	/**
	 * The session id of a site, as its pages see it (without the node suffix of the cookie).
	 */
	String sessionId(String siteUrl) {
		for (HttpCookie cookie : cookies.getCookieStore().get(URI.create(siteUrl + "/"))) {
			if ("JSESSIONID".equals(cookie.getName()) && URI.create(siteUrl).getPath().equals(cookie.getPath())) {
				// Cuts everything from the first dot, so abc.node0 becomes abc.
				return cookie.getValue().replaceAll("\\..*", "");
			}
		}
		return null;
	}

	private Browser send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The URI of the final response, after any redirects, becomes the base for the next
		// submit.
		url = response.uri().toString();
		status = response.statusCode();
		body = response.body();
		return this;
	}

	private static String unescape(String text) {
		StringBuffer out = new StringBuffer();
		Matcher m = ENTITY.matcher(text);
		while (m.find()) {
			// With x the digits are read as hex, otherwise as decimal; &#x41; and &#65; both give
			// A.
			int c = Integer.parseInt(m.group(2), m.group(1).length() == 0 ? 10 : 16);
			// quoteReplacement keeps a $ or \ produced here from being read as a group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) c)));
		}
		m.appendTail(out);
		// &amp; is replaced last, so &amp;lt; becomes &lt; and not <.
		return out.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
