/*
 * Static helpers for the service code. They cover sequence labels, reading files, replacing
 * strings, random ids and timestamps, DOM parsing with external entities off, DOM serialization,
 * deflate plus Base64 packing of AuthnRequest XML, session renewal, X.509 certificate loading and
 * elapsed-time text. The methods share only the logger and the idx counter, and only getProcTime
 * builds on another method (getTime). Most failures are printed or logged and returned as null
 * rather than thrown. The AuthnRequest codecs instead wrap I/O errors in a checked Exception.
 */
package com.nortenor;

import com.nortenor.util.ByteUtil;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * @참고사항 Service 관련 Util 클래스
 */
public class Util {
	
	static Logger log = Logger.getLogger(Util.class);
	
	/**
	 * Method Name : getIdx
	 * @param
	 * @return
	 * Method Desc : 순번 문자열을 반환하는 매소드
	 */
	public static int idx = 0;
	/**
	 * Advances the shared idx counter and formats it as seven zero-padded digits between @
	 * markers: with idx at 41 the result is "@ 0000042 @   ". Once idx reaches 9999999 it is reset
	 * to 0 first, so numbering restarts at 0000001.
	 */
	public static String getIdx() {
		
		DecimalFormat nf = new DecimalFormat("0000000");
		
		if(idx >= 9999999){
			idx = 0;
		}
		
		return "@ " + nf.format(++idx) + " @   ";
	}
	
	
	
	/**
	 * Method Name : main
	 * @param args
	 * Method Desc : 메인 메소드
	 */
	public static void main(String[] args){
		try{
			Date date = new Date(1285808070454l);
			System.out.println("date = " + date);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Method Name : readFileContents
	 * @param realPath
	 * @return
	 * Method Desc : 파일 내용 읽기
	 */
	public static String readFileContents(String realPath) {
		
		// Reads with the platform default charset and appends \n after every line, the last one
		// included, so \r\n endings become \n and an empty file gives "". A missing or unreadable
		// file prints a stack trace and returns null. The reader is closed in finally either way,
		// and 120 is only the buffer's starting capacity.
		final int BUFFER_SIZE = 120;
	    BufferedReader bufferedReader = null;
	    StringBuffer buf = new StringBuffer(BUFFER_SIZE);  
	    String line;
        
	    try {
	        bufferedReader = new BufferedReader( new InputStreamReader( new FileInputStream (realPath)));        
	        while ( (line = bufferedReader.readLine()) != null) {
	            buf.append(line).append('\n');
	        }
            return buf.toString();
	        
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
	    } finally {
            try {
                if(bufferedReader != null)  
                    bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	    
		return null;
	}
	
	
	
	
	/**
	 * Replaces only the first occurrence: replaceStr("a-b-c", "-", "+") gives "a+b-c". A null
	 * argument, an empty repStr or no match returns orgStr unchanged. An empty tgtStr deletes the
	 * match.
	 */
	public static String replaceStr(String orgStr, String repStr, String tgtStr){
		
		int start;
		StringBuffer sb;
		
		if (null == orgStr || null == repStr || null == tgtStr || "".equals(repStr)){
			return orgStr;
		}
		
		start = orgStr.indexOf(repStr);
		
		if(start < 0)	return orgStr;
		
		sb = new StringBuffer(orgStr);
		sb.replace(start, start+repStr.length(), tgtStr);
		return sb.toString();
	}
	
	/**
	 * Method Name : createID
	 * @return
	 * Method Desc : 새로운 ID 생성
	 */
	public static String createID(){
		try {
			// Hashes 20 SecureRandom bytes with SHA-1 and Base64-encodes the 20-byte digest. That
			// gives 28 characters: 7 groups of 4, the last group padded. Returns null if the SHA1
			// digest is not available.
			byte[] idB = new byte[20];
			
			new SecureRandom().nextBytes(idB);
			
			MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
			md.reset();
			
			md.update(idB);
			
			return Base64.encode(md.digest());
		} catch (NoSuchAlgorithmException nsa) {
			log.error(nsa.toString());
		}
		return null;
	}
	
	/**
	 * Method Name : getDateTime
	 * @return
	 * Method Desc : 날짜 가져오기
	 */
	public static String getDateTime(){
        // A new SimpleDateFormat is made per call because that class is not thread-safe. The zone
        // follows the milliseconds as a signed four-digit offset such as +0900.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return sdf.format(new Date());
    }
	
	/**
	 * Method Name : createDomDoc
	 * @param xmlString
	 * @return
	 * Method Desc : Xml String을 DOM Document로 생성
	 */
	public static Document createDomDoc(String xmlString){
		
		// Parses with namespace awareness and without expanding entity references. The setFeature
		// calls also turn off external entities and external DTD loading. The string becomes bytes
		// in the platform default charset. A rejected feature or malformed XML prints a stack
		// trace and returns null, so callers must check for null.
		DocumentBuilderFactory objDocBuilderFactory = DocumentBuilderFactory.newInstance();		
		objDocBuilderFactory.setNamespaceAware(true);
		objDocBuilderFactory.setExpandEntityReferences(false);
		
		DocumentBuilder objDocBuilder;
		try {
			// 외부 엔티티 로딩 차단
			objDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			objDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			objDocBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			objDocBuilder = objDocBuilderFactory.newDocumentBuilder();
			return objDocBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Method Name : createDomDoc
	 * @param xmlString
	 * @return
	 * Method Desc : Xml byte 배열을 DOM Document로 생성
	 */
	public static Document createDomDoc(byte[] xmlString){
		
		// Uses the same parser settings as the String overload, but the bytes reach the parser
		// unchanged, so the XML's own declaration decides the encoding.
		DocumentBuilderFactory objDocBuilderFactory = DocumentBuilderFactory.newInstance();		
		objDocBuilderFactory.setNamespaceAware(true);
		objDocBuilderFactory.setExpandEntityReferences(false);
		
		DocumentBuilder objDocBuilder;
		try {
			// 외부 엔티티 로딩 차단
			objDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			objDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			objDocBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			objDocBuilder = objDocBuilderFactory.newDocumentBuilder();
			return objDocBuilder.parse(new ByteArrayInputStream(xmlString));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	public static String decodeAuthnRequestXML(String encodedRequestXmlString) throws Exception {
		
		try	{
			// Base64-decodes the request, then first tries a raw DEFLATE stream, because
			// Inflater(true) expects no zlib header or checksum.
			byte[] base64DecodedByteArray = (Base64.decode(encodedRequestXmlString));
			try	{
				// Need to use Java Inflator Class to decompress the SAML 2.0 spec-defined compression
				Inflater inflater = new Inflater(true);
				inflater.setInput(base64DecodedByteArray);
				// Output is capped at 5000 bytes. If the stream has not ended by then, a
				// RuntimeException is thrown, and the catches below do not handle it.
				byte[] xmlMessageBytes = new byte[5000];                
                int resultLength = inflater.inflate(xmlMessageBytes);
                if(!inflater.finished()) {
                    throw new RuntimeException("didn't allocate enough space to hold "
                            + "decompressed data");
                }
                inflater.end();
                return new String(xmlMessageBytes, 0, resultLength, "UTF-8");
			}
			catch (DataFormatException e)    {
				// Not raw deflate data: retry as zlib-wrapped stream
				ByteArrayInputStream bais = new ByteArrayInputStream(base64DecodedByteArray);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// InflaterInputStream expects the zlib-wrapped form that encodeAuthnRequestXML
				// produces. It reads in 1024-byte chunks with no size cap, and the result is
				// decoded with the platform default charset.
				InflaterInputStream iis = new InflaterInputStream(bais);
				byte[] buf = new byte[1024];
				int count = iis.read(buf);
				while (count != -1) {
					baos.write(buf, 0, count);
					count = iis.read(buf);
				}
				iis.close();
				return new String(baos.toByteArray());
			}
		}
		catch (UnsupportedEncodingException e)	{
			// An unsupported charset is an IOException too. Both are rethrown as a checked
			// Exception carrying the original message.
			throw new Exception("Error decoding AuthnRequest: Check decoding scheme - " + e.getMessage());
		}
		catch (IOException e)	{
			throw new Exception("Error decoding AuthnRequest: Check decoding scheme - " + e.getMessage());
		}
	}	

	
	/**
	 * RETURN BASE64-ENCODED STRING
	 * @param requestXmlString
	 * @return
	 * @throws Exception
	 */
	public static String encodeAuthnRequestXML(String requestXmlString) throws Exception {	    

	    try	{	    	
	    	// Compresses the UTF-8 bytes with a default Deflater, which adds the zlib header and
	    	// checksum, then Base64-encodes the whole result.
	    	byte[] input = requestXmlString.getBytes("UTF-8");
	    	byte[] output = new byte[5000];	      
	    	
	        // Compress the bytes, 5000 bytes at a time
	        Deflater compresser = new Deflater();
	        compresser.setInput(input);
	        compresser.finish();
	        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
	        // Each deflate call fills at most 5000 bytes, and only the returned count is written,
	        // so input of any size fits. finish() was called first, so finished() eventually turns
	        // true.
	        while (!compresser.finished()) {
	        	compressed.write(output, 0, compresser.deflate(output));
	        }
	        compresser.end();
	        
	        return Base64.encode(compressed.toByteArray());
	    }
	    catch (UnsupportedEncodingException e)	{
			throw new Exception("Error decoding AuthnRequest: Check decoding scheme - " + e.getMessage());
		}
		catch (IOException e)	{
			throw new Exception("Error decoding AuthnRequest: Check decoding scheme - " + e.getMessage());
		}
	    
	}	

	
	/**
	 * 로그인 전 세션은 버리고 그 속성을 새 세션으로 옮긴다 (session fixation)
	 */
	public static HttpSession renewSession(HttpServletRequest request) {
		// Attributes are copied into a map before invalidate, because reading them from an
		// invalidated session throws IllegalStateException. The second getSession(true) creates a
		// session with a new id, and the same value objects are set on it. If no session existed,
		// the first call creates an empty one.
		HttpSession session = request.getSession(true);
		Map attributes = new HashMap();
		for (Enumeration names = session.getAttributeNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			attributes.put(name, session.getAttribute(name));
		}
		session.invalidate();
		session = request.getSession(true);
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry attribute = (Map.Entry) it.next();
			session.setAttribute((String) attribute.getKey(), attribute.getValue());
		}
		return session;
	}

	public static PublicKey getPublicKey(String certFilepath){

		PublicKey pubKey = null;
		InputStream inStream = null;
		CertificateFactory certificateFactory = null;
		X509Certificate cert = null;

		try	{
			// Reads one X.509 certificate and returns its public key. A missing file, read error
			// or bad certificate is logged and yields null, and the stream is closed in finally.
			inStream = new FileInputStream(certFilepath);
			certificateFactory = CertificateFactory.getInstance("X509");		
			cert = (X509Certificate)certificateFactory.generateCertificate(inStream);
			pubKey = cert.getPublicKey();
		}
		catch (FileNotFoundException e)
		{
			log.error("ERROR: Certificate file not found - " + certFilepath);		
		}
		catch (IOException e)
		{
			log.error("ERROR: Invalid Certificate file - " + e.getMessage());
		}
		catch (CertificateException e)
		{
			log.error("ERROR: Invalid Certificate - " + e.getMessage());
		}
		finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return pubKey;
	}
	
	
    public static X509Certificate getCert(String certFilepath){

        InputStream inStream = null;
        CertificateFactory certificateFactory = null;
        X509Certificate cert = null;

        try 
        {
            // Reads and handles errors as getPublicKey does, but returns the whole certificate, or
            // null on failure.
            inStream = new FileInputStream(certFilepath);
            certificateFactory = CertificateFactory.getInstance("X509");        
            cert = (X509Certificate)certificateFactory.generateCertificate(inStream);
        }
        catch (FileNotFoundException e)
        {   
        	log.error("ERROR: Certificate file not found - " + certFilepath);     
        }
        catch (IOException e)
        {   
        	log.error("ERROR: Invalid Certificate file - " + e.getMessage());
        }
        catch (CertificateException e)
        {   
        	log.error("ERROR: Invalid Certificate - " + e.getMessage());
        }
        finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cert;
    }
	
    public static String domToStr(Document doc, String enc) {
           
        // Serializes with the given encoding and keeps the XML declaration, so the declaration
        // names enc. The bytes are then turned into a String with the platform default charset,
        // and an IOException returns null.
        OutputFormat of = new OutputFormat();        
        of.setEncoding(enc);
        of.setOmitXMLDeclaration(false);
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        
            XMLSerializer serializer = new XMLSerializer(baos,of);        
            serializer.serialize(doc);        
            
            return baos.toString();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }


	public static String domToStr(Document doc,boolean indent) {
		String encoding;
		
		OutputFormat of = new OutputFormat();
		// The encoding of a writer on System.out decides the declared encoding. Any name other
		// than UTF8 sets EUC-KR; otherwise the serializer's default stays. indent turns line
		// breaks and indentation on or off.
		encoding = new OutputStreamWriter(System.out).getEncoding();
		
		if(!"UTF8".equals(encoding)) {
			of.setEncoding("EUC-KR");
		}
		
		of.setIndenting(indent);
		
		of.setOmitXMLDeclaration(false);
		
		try {			
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedWriter output = new BufferedWriter(new OutputStreamWriter(baos));
			
			XMLSerializer serializer = new XMLSerializer(output, of);
			serializer.serialize(doc);
			
			return baos.toString();
						
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
    }
	
    /**
     * Base64 of the string's bytes in the platform default charset.
     */
    public static String  encode(String xmlString) {
    
    	return Base64.encode(xmlString.getBytes());
    }
	
    public static byte[] decode(String xmlString) {
    
		// Returns the decoded bytes. If the input is not valid Base64, a stack trace is printed
		// and the input's own bytes come back instead of an error.
		try {
			return Base64.decode(xmlString.getBytes());
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		}
    	return xmlString.getBytes();
    }

	public static int getRandomByte() {
		// Takes one SecureRandom byte, -128 to 127, as an absolute int, so -128 gives 128 and -5
		// gives 5. 0 is mapped to 1, so the range is 1 to 128.
		byte[] b = new byte[1];
		SecureRandom random = new SecureRandom();
		random.nextBytes(b);
		int result = java.lang.Math.abs(b[0]);
		if (result == 0) {
			result = 1;
		}
		return result;
	}
    /**
     * 
     * Method Name 	: getTime
     * @return
     * Method Desc 	: 현재시간 
     */
	public static long getTime(){
		return System.currentTimeMillis();
	}
	/**
	 * Method Name  :  getProcTime
	 * Method Desc 	: 경과시간
	 * @param sTime
	 * @return
	 */
	public static String getProcTime(long sTime){
		// Same as the two-argument form with an empty title, giving for example "- Proc Time :
		// 250ms.".
		return getProcTime("", sTime);
	}
	/**
	 * Method Name  :  getProcTime
	 * Method Desc 	: 경과시간 
	 * @param title
	 * @param sTime
	 * @return
	 */
	public static String getProcTime(String title,long sTime){
		// sTime is expected to come from getTime: a title of load with a start 250 ms ago gives
		// "load- Proc Time : 250ms.".
		StringBuffer sb = new StringBuffer();
		sb.append(title).append("- Proc Time : ").append(getTime()-sTime).append("ms.");
		return sb.toString();
	}
}
