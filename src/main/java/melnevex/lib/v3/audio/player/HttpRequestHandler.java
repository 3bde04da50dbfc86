/*
 * Serves one accepted socket connection on its own thread: it reads the request line, skips the
 * rest of the header, and answers. A GET for "/" gets a small HTML page, and any other method gets
 * a 404 page. Any other GET path gets headers whose Content-Length is the shared
 * AudioInputBuffer's capacity. The body is that buffer's bytes, streamed as its position grows.
 * The socket is closed when run ends, whether or not an exception was thrown, and interrupt stops
 * the streaming loop at its next check.
 */
package melnevex.lib.v3.audio.player;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class HttpRequestHandler extends Thread {
	Socket socket=null;
	BufferedReader reader=null;
	DataOutputStream writer=null;
	private boolean running = true;
	private NativeAudioPlayer player;
	private AudioInputBuffer buffer;
	/**
	 * Copied from the buffer's capacity at construction, so the advertised length is the full
	 * capacity even while the buffer is still being filled.
	 */
	private int contentLength;
	/**
	 * Updated to the running total after each chunk written by streamBody.
	 */
	private int bytesSent;
	
	
	public HttpRequestHandler(Socket socket, AudioInputBuffer buffer, NativeAudioPlayer player){
		super();
		this.socket=socket;
		this.player = player;
		this.buffer = buffer;
		this.contentLength = this.buffer.getCapacity();
	}
	public void run() {
		String requestString;
		StringBuffer responseBuffer;

		try{
			//Input Stream from client to server
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		//Output Stream from server to client
		writer = new DataOutputStream(socket.getOutputStream());

		requestString = reader.readLine();


		String headerLine = requestString;
		// The request line is split on whitespace, e.g. "GET /song.m4a HTTP/1.1" gives method
		// "GET" and path "/song.m4a"; a request line without two tokens throws, and the catch
		// below logs it.
		StringTokenizer tokenizer = new StringTokenizer(headerLine);
		String httpMethod = tokenizer.nextToken();
		String httpQueryString = tokenizer.nextToken();
		responseBuffer = new StringBuffer();
		responseBuffer.append("<b> This is the HTTP Server Home Page.... </b><BR>");

		responseBuffer.append("The HTTP Client request is ....<BR>");

		// Consumes the remaining header characters one at a time up to the blank line, but only
		// while input is ready without blocking.
		while (reader.ready()){
			headerLine = headerLine+(char)reader.read();
			if(headerLine.endsWith("\r\n\r\n"))
				break;
		}

		if(httpMethod.equals("GET")){
			// Any path other than "/" is treated as a file name: the leading slash is stripped and
			// it is URL-decoded, e.g. "/my%20song.m4a" becomes "my song.m4a", which sendResponse
			// uses only to choose the Content-Type.
			if(httpQueryString.equals("/")){
				//The default home page
				sendResponse(200,responseBuffer.toString(), false);
			}else{
				//This is interpreted as a file name
				String requestedFile = URLDecoder.decode(httpQueryString.replaceFirst("/",""));
				if (requestedFile!=null) {
					sendResponse(200,requestedFile, true);
				}else
					sendResponse(404,"<b>The Requested resource not found " +
							"....Usage: http://127.0.0.1:5000 or http://127.0.0.1:5000/</b>", false );
				
			}
		}else sendResponse(404,"<b>The Requested resource not found ...." +
				"Usage: http://127.0.0.1:5000 or http://127.0.0.1:5000/</b>", false);

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				// Closing here ends the connection in both the normal and the exception path.
				socket.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }


	/**
	 * Writes the status line, fixed headers, a blank line and then the body, then closes the
	 * writer; status 200 gives "200 OK" and any other number gives "404 Not Found".
	 */
	private void sendResponse(int i, String string, boolean content) throws Exception {
		String statusLine=null;
		String serverdetails = "Server: Java HTTPServer";
		String contentLengthLine = "";
		String fileName=null;
		String contentTypeLine = "Content-Type: text/html" + "\r\n";
			
		if (i == 200)
			statusLine = "HTTP/1.1 200 OK" + "\r\n";
		else
			statusLine = "HTTP/1.1 404 Not Found" + "\r\n";

		if(content){
			fileName=string;
			contentLengthLine="Content-Length: " + Integer.toString(this.contentLength) + "\r\n";
			// Names ending in .mp4 or .m4a get audio/mp4, .htm or .html get text/html, and any
			// other non-null name also gets audio/mp4.
			if(fileName!=null && (
					fileName.endsWith(".mp4") || 
					fileName.endsWith(".m4a")))
				contentTypeLine="Content-Type: audio/mp4" + "\r\n";
			else if(fileName!=null && (fileName.endsWith(".htm") || fileName.endsWith(".html")))
				contentTypeLine="Content-Type: text/html" + "\r\n";
			else if(fileName!=null) contentTypeLine="Content-Type: audio/mp4" + "\r\n";
           
		}
		else{
			string="<html><title>HTTP Server in java</title><body>" + string + "</body></html>";
			// writeBytes sends one byte per char, so string.length() matches the bytes sent for
			// this ASCII page.
			contentLengthLine= "Content-Length: "+string.length()+"\r\n";
		}
		
		writer.writeBytes(statusLine);
		writer.writeBytes(serverdetails + "\r\n");
		writer.writeBytes(contentTypeLine);
		writer.writeBytes(contentLengthLine);
		writer.writeBytes("Connection: close\r\n");
		writer.writeBytes("\r\n");

		if(content)
			streamBody(writer);
		else
			writer.writeBytes(string);

		if(writer!=null) writer.close();
	}
	
	
	/**
	 * Polls the shared buffer: whatever lies between the bytes already sent and the buffer's
	 * position is copied in chunks of at most 1024 bytes, and when nothing new is there it sleeps
	 * 5 seconds. For example, with capacity 3000 and position 2500 it sends 1024, 1024 and 452
	 * bytes, then waits for the position to grow.
	 */
	private void streamBody(DataOutputStream writer) {

		int bytesRead = 0;
		int totalBytesRead = 0;
		byte[] aBuffer = new byte[1024];

		// The stream's read position advances in step with totalBytesRead, so each read continues
		// where the previous chunk ended.
		ByteArrayInputStream bis = new ByteArrayInputStream(this.buffer.getData());
		try{
			// Stream what has been buffered so far, waiting for more until the whole content is sent
			do {
				int bytesAvailable = this.buffer.getPosition() - totalBytesRead;
				if (bytesAvailable > 0) {
					int maxBytesToRead = Math.min(bytesAvailable, aBuffer.length);
					bytesRead = bis.read(aBuffer, 0, maxBytesToRead);
					totalBytesRead += bytesRead;
					writer.write(aBuffer, 0, bytesRead);
					this.bytesSent = totalBytesRead;
				} else {
					// If interrupt() is called during this sleep, it throws InterruptedException,
					// which the catch below absorbs, ending the stream.
					sleep(5000);
				}
			} while (totalBytesRead != this.buffer.getCapacity() && this.running);
			bis.close();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}
    
    /**
     * Clears the flag first so the loop exits even when the thread is not sleeping at that moment.
     */
    public void interrupt() {
    	this.running = false;
    	super.interrupt();
    }
}
