// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import com.soltato.jcaos.ivs.IVSResMsg;

/**
 * IVS transport of the stand-in protocol: TCP, each message a 4-byte big-endian length and its bytes.
 */
public class IVSP {
	private String host;
	private int port;

	public void connect(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public IVSResMsg sendAndRecv(byte[] request) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			socket.setSoTimeout(30000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(request.length);
			out.write(request);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] response = new byte[in.readInt()];
			in.readFully(response);
			return new IVSResMsg(response);
		} finally {
			socket.close();
		}
	}
}
