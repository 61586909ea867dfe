// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.soltato.jcaos.ocsp.OCSPRequest;
import com.soltato.jcaos.ocsp.OCSPResponse;

/**
 * OCSP over HTTP POST.
 */
public class OCSP {
	private URL url;
	private HttpURLConnection conn;

	public void connect(URL url) {
		this.url = url;
	}

	public OCSPResponse sendAndRecv(OCSPRequest request) throws Exception {
		byte[] body = request.getEncoded();
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/ocsp-request");
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = conn.getInputStream();
		try {
			return new OCSPResponse(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	public void close() {
		if (conn != null) conn.disconnect();
	}
}
