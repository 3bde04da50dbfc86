/*
 * Sends a JSON body as an HTTP POST to a base URL plus path on a shared pool of four threads, and
 * hands a Result back through RequestTask's postResult. onStart chooses one of three paths.
 * Without an ApiClient it uses HttpURLConnection. With one it first checks the network, then
 * either posts at once with the session's cookies (withSession true) or fetches a session id first
 * and posts only if that succeeds. On status 200 the body, unzipped when gzip-encoded, goes to the
 * converter or, with none, is passed on as a raw string; every other outcome becomes a failed
 * Result with a message.
 */
package melnevex.lib.download;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

public class JsonRequest<E> extends RequestTask<E>{
	private URL url;
	private String path;
	private JSONObject body;
	private JsonConverter<E> parser;
	private ApiClient session;
	private HttpPost request;
	/**
	 * Static, so all requests share these four threads; further submissions wait in the pool's
	 * queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(4);
	
	/**
	 * Set when a job is submitted and cleared by onFinished or onCancel.
	 */
	private Future<?> future;
	
	private boolean cancelled = false;
	
	public  JsonRequest(URL url, String path, JSONObject body, JsonConverter<E> parser, ApiClient session) {
		this.url = url;
		this.path = path;
		this.body = body;
		this.parser = parser;
		this.session = session;
	}
	
	/**
	 * Defaults to false, so unless set, every session request first fetches a session id through
	 * the ApiClient.
	 */
	private boolean withSession = false;
	public void setWithSession(boolean run){
		this.withSession = run;
	}
	
	public void cancel2(){
		cancelled = true;
	}
	
	@Override
	protected void onStart(final Handler handler)
	{
		
		// The path without a session does no network-availability check; a failed connection ends
		// up as "error Connection".
		if(session == null){
			executeWithoutSession();
		}
		else{
			executeWithSession();
		}
	}
	
	private void executeWithoutSession(){
		Runnable task = new Runnable()
		{
			public void run()
			{
				String errorMsg = "";
				HttpURLConnection conn = null;
				try {
					// With a null url nothing is sent and the code falls through to a failed
					// Result with an empty message.
					if(url != null){
						URL targetUrl = buildUrl();
								
						conn = (HttpURLConnection) targetUrl.openConnection();
						conn.setInstanceFollowRedirects(true);
						conn.setRequestProperty("Content-Type", "application/json");
						String json = body.toString();
						// getBytes() uses the platform default charset; Content-Length is the byte
						// count, which differs from the character count for non-ASCII text.
						byte[] data = json.getBytes();
						conn.setRequestProperty("Content-Length", Integer.toString(data.length));
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						OutputStream wr = conn.getOutputStream();
						wr.write(data);
						wr.close();
						
						// Only 200 counts as success; any other status gives "Internal Service
						// Error".
						if(conn.getResponseCode() == 200){
							InputStream in = conn.getInputStream();
							byte[] responseData = FileUtils.readBytes(in);
							String serverJson = new String(responseData, "UTF-8");
							in.close();
							conn.disconnect();
						
							Message result = new Message();
							Result r;
							try{
								// A parsed object is tagged "dataUI" and a raw string "dataObj"; a
								// parse error becomes a failed Result with a fixed message.
								r = parser != null ? Result.success(parser.parse(serverJson), "dataUI") : Result.success(serverJson, "dataObj");
							}
							catch(JsonParseException ex){						
								r = Result.failure("error code :" + 300);
							}
							postResult(r);
							return;
						}else{
							conn.disconnect();
							errorMsg = "Internal Service Error";
						}
					}
				} catch (IOException e) {
					errorMsg = "error Connection";
					e.printStackTrace();
					if(conn != null){
						conn.disconnect();
					}
				}
				
				Result r;
				// Reached after a non-200 status, a null url or an IOException.
				r = new Result<E>(null, errorMsg, false);
				
				postResult(r);
			}
		};
		
		future = executor.submit(task);
	}
	
	private void executeWithSession(){
		// When offline, the failure is posted at once on the calling thread and nothing is
		// submitted.
		if(AppConfig.isNetworkAvailable(context, false)){
			if(withSession){
				Runnable task = new Runnable()
				{
					public void run()
					{
						String errorMsg = "";
						
						URL targetUrl = buildUrl();
						String json = body.toString();
						// Each request builds a new client but shares the session's connection
						// manager, parameters and cookie store.
						DefaultHttpClient httpClient = new DefaultHttpClient(session.getConnManager(), session.getHttpParams()); 
						httpClient.setCookieStore(session.getCookieStore());
						request = buildPost(json);
						HttpEntity entity = null;
						try {
							HttpResponse response = httpClient.execute(request);
							entity = response.getEntity();
							if(response.getStatusLine().getStatusCode() == 200){
								InputStream in = entity.getContent();
								// buildPost asks for gzip, and the response is unzipped only when
								// its Content-Encoding is exactly "gzip".
								if(isGzipped(entity)){
									in = new GZIPInputStream(in);
								}
								byte[] responseData = FileUtils.readBytes(in);
								
								in.close();
								
								String serverJson = new String(responseData, "UTF-8");
								
								// Cookies set by this response are stored back on the session for
								// later requests.
								session.setCookieStore(httpClient.getCookieStore());
								
								Message result = new Message();
								Result r;
								if(parser != null){
									try{
										r = Result.success(parser.parse(serverJson), "dataUI");
									}
									catch(JsonParseException ex){						
										r = Result.failure("code :" + 300);
									}
								}
								else{
									r = Result.success(serverJson, "dataObj");
								}
								postResult(r);
								return;
							}
							else{
								// Status 500 gives "error code : 500"; any other non-200 status
								// gives "internal server error".
								if(response.getStatusLine().getStatusCode() == 500){
									errorMsg = "error code : " + 500;
								}
								else{
									errorMsg = "internal server error";
								}
							}
						} 
						catch (IllegalStateException e) {
							// Exception messages become the error text and may be null.
							errorMsg = e.getMessage();
							e.printStackTrace();
						}
						catch (ClientProtocolException e) {
							errorMsg = e.getMessage();
							e.printStackTrace();
						} 
						catch (IOException e) {
							errorMsg = e.getMessage();
							e.printStackTrace();
						}
						finally{
							// Also runs after the successful return above, so the entity is
							// released on every path.
							consumeQuietly(entity);
						}
						Result r = null;
						r = new Result<E>(null, errorMsg, false);
						
						postResult(r);
					}
				};
				future = executor.submit(task);	
			}
			else{
				// The POST below is built and submitted only inside this listener, once the
				// session id request reports success.
				SessionLoader loader = session.requestSessionId();
				loader.setListener(new ResultCallback<String>(){

					@Override
					public void onResult(Result<String> r) {
						if(r.isSuccess()){

							Runnable task = new Runnable()
							{
								public void run()
								{
									String errorMsg = "";
									
									URL targetUrl = buildUrl();
									String json = body.toString();
									request = buildPost(json);
									HttpResponse response;
									HttpEntity entity = null;
									try {
										// This client reuses the session's connection
										// manager, and its cookies are not written back
										// afterwards.
										DefaultHttpClient httpClient = new DefaultHttpClient(session.getConnManager(), session.getHttpParams()); 
										httpClient.setCookieStore(session.getCookieStore());
										
										response = httpClient.execute(request);
										System.out.println( "response Code ="+String.valueOf(response.getStatusLine()));
										entity = response.getEntity();
										if(response.getStatusLine().getStatusCode() == 200){
											
											InputStream in = entity.getContent();
											if(isGzipped(entity)){
												in = new GZIPInputStream(in);
											}
											byte[] responseData = FileUtils.readBytes(in);
											
											in.close();
											
											String serverJson = new String(responseData, "UTF-8");
											
											Message result = new Message();
											Result r;
											if(parser != null){
												try{
													r = Result.success(parser.parse(serverJson), "dataUI");
												}
												catch(JsonParseException ex){						
													// This path's parse-failure message includes the
													// request path, e.g. "JsonConvert Fail:" followed by
													// the path.
													r = Result.failure("JsonConvert Fail:" + path);
												}
											}
											else{
												r = Result.success(serverJson, "dataObj");
											}
											postResult(r);
											return;
										}
										else{
											
											// Unlike the withSession path, the actual status code
											// goes into the message.
											errorMsg = "internal server error code: " + response.getStatusLine().getStatusCode() ;
										}
									} 
									catch (Exception e) {
										// Catches every exception type, including runtime ones,
										// and turns it into a failed Result.
										errorMsg = e.getMessage();
										e.printStackTrace();
									}
									finally{
										consumeQuietly(entity);
									}
									Result r = null;
									r = new Result<E>(null, errorMsg, false);
									
									postResult(r);
								}
							};
							
							future = executor.submit(task);	
						}
						else{
							Result errorResult = null;
							// The failure text carries the loader's own message.
							errorResult = new Result<E>(null, "session error :" + "msg" + r.getMessage(), false);
							
							postResult(errorResult);
						}
					}
				});
				// The listener has to be in place before start2 runs the loader, or its result
				// would have nowhere to go.
				loader.start2(context);
			}
		}
		else{
			Result r = null;
			r = new Result<E>(null, "offline network", false);
			
			postResult(r);
		}
	}
	
	@Override
	protected void onFinished(){
		future = null;
	}
	
	@Override
	protected void onCancel(){
		if(future != null){
			// cancel(true) drops a queued job or interrupts the thread running it.
			future.cancel(true);
			future = null;
		}
	}
	
	private URL buildUrl(){
		URL targetUrl = null;
		try {
			targetUrl = new URL(url, path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return targetUrl;
	}
	
	private HttpPost buildPost(String json){
		HttpPost request = null;
		request  = new HttpPost(url.toString() + path);
		request.addHeader("Accept-Encoding", "gzip");
		// Auth headers are sent only when logged in; Authorization carries the ApiClient's token,
		// while Melnevex-AppCode carries AppSession's own token.
		if(AppSession.getInstance().isLoggedIn()){
			request.addHeader("Authorization", "Token token=\"" + AppSession.getInstance().getApiClient().getToken() + "\"");
			request.addHeader("TokenVersion", "2");

			request.addHeader("Melnevex-AppCode", AppSession.getInstance().getToken());
			request.addHeader("Melnevex-Version", "2");
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(json, "UTF-8");
			// This body is encoded as UTF-8, whereas the path without a session encodes with the
			// platform default.
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		request.setEntity(entity);
		return request;
	}
	
	private boolean isGzipped(HttpEntity entity){
		boolean isGzip = false;
		Header encoding = entity.getContentEncoding();
		if(encoding != null){
			String encode = encoding.getValue();
			if(encode != null){
				// The match is case-sensitive, so a value such as "GZIP" is not unzipped.
				if(encode.equals("gzip")){
					isGzip = true;
				}
			}
		}
		return isGzip;
	}

	/** Releases the response's stream; a failure to do so is only logged. */
	private static void consumeQuietly(HttpEntity entity){
		if(entity != null){
			try {
				entity.consumeContent();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
