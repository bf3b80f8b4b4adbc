/*
 * Wraps one shared Apache HttpClient for form POSTs, GETs and file downloads, and also provides
 * progress dialogs, a connectivity check and server URLs. The constructor runs initClient, which
 * builds the client through createClient and then adds an HTTPS scheme backed by a bundled
 * keystore. post, get and downloadFile rebuild the client whenever release or closeConnection has
 * set it to null. post and get share the result and cancelled fields, so one instance runs one
 * request at a time. checkVersion and postData refill the formParams field but send through their
 * own short-lived client.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.ixraro.dj.R;
import com.ixraro.zb.CYJSecure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequestClient {
	private Context context;
	private String result = "";
	private DefaultHttpClient httpClient = null; 
	private ProgressDialog progressDialog = null;
	/**
	 * Cleared and refilled by checkVersion and postData on each call; release sets it to null.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	/**
	 * Reset at the start of post and get and checked at their end, where true replaces the result
	 * with "cancel".
	 */
	private Boolean cancelled = false;
	private String serverUrl = "", backupUrl = "", homeUrl = "";

	public HttpRequestClient(Context mcontext) {
		context = mcontext;
		initClient();
	}

	/**
	 * The form list is cleared at once, but the connection manager shuts down on a new thread, so
	 * httpClient may still be non-null briefly after this returns.
	 */
	public void release() {
		if (formParams != null) {
			formParams.clear();
			formParams = null;
		}
		if (httpClient != null) {
			new Thread() {
				@Override
				public void run() {					
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
					}
				}
			}.start();
		}
	}

	private void initClient() {
		try {	        
			// The keystore type, trust file and password all come from app resources. If loading
			// fails, the catch below leaves httpClient null, and the next request calls this
			// again.
			KeyStore keystore = KeyStore.getInstance(context.getResources().getString(R.string.StrBKS));
			keystore.load(context.getResources().openRawResource(R.raw.server_trust),
					context.getResources().getString(R.string.StrCyouInc).toCharArray());
			SSLSocketFactory sslsf = new TrustStoreSocketFactory(keystore);
			sslsf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// Register for port 443 our SSLSocketFactory with our keystore
			// to the ConnectionManager
			Scheme sch = new Scheme(context.getResources().getString(R.string.StrHTTPS), sslsf, 443);
			httpClient = createClient();
			// Both timeouts are in milliseconds, so 10 * 1000 gives ten seconds each for
			// connecting and for waiting on data.
			httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 10 * 1000);
			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
			// If the StrHTTPS name matches the "https" scheme from createClient, SchemeRegistry
			// replaces that scheme, so the bundled keystore's factory serves port 443.
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			
			// 长连接保持60毫秒
			ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {         
				// The same value is returned for every response, whatever keep-alive header the
				// server sends.
				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {     
				        long keepAlive = 60;     
				        return keepAlive;     
				      }     
				};     
			httpClient.setKeepAliveStrategy(myStrategy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private DefaultHttpClient createClient() {   
		DefaultHttpClient cyClient = null;
		try {  
			// The empty default-type keystore is loaded with load(null, null) before the factory
			// takes it. Any failure here falls back to a DefaultHttpClient with default settings.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
			trustStore.load(null, null);  
			SSLSocketFactory sslSf = new TrustStoreSocketFactory(trustStore);  
			sslSf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
			HttpParams params = new BasicHttpParams();  
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			SchemeRegistry registry = new SchemeRegistry();  
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
			registry.register(new Scheme("https", sslSf, 443));  
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);  
			cyClient = new DefaultHttpClient(ccm, params); 
		} catch (Exception e) {  
			return new DefaultHttpClient();  
		}  
		return cyClient;
	}  
  
	
	/**
	 * Sends formParams URL-encoded as UTF-8. Returns the body on status 200, the status code as
	 * text otherwise (for example "404"), or the exception's toString on failure. The caller's
	 * list is cleared afterwards, so it cannot be resent as it is.
	 */
	public String post(String mURL, List<NameValuePair> formParams) {
		result = "";
		cancelled = false;
		HttpPost httpPost = new HttpPost(mURL);
		try {
			if (formParams != null) {
				httpPost.setHeader("RANGE","bytes=");
				httpPost.setEntity(new UrlEncodedFormEntity(formParams,HTTP.UTF_8));
			}
			if (httpClient == null) initClient();
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {				
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				entity.consumeContent();
			} else {
				result = Integer.toString(statusCode);
			}
			if (!httpPost.isAborted()) httpPost.abort();
			AppSettingsManager.printLog("result", result);
		} catch (Exception e) {
			AppSettingsManager.printLog("Exception", e.toString());
			result = e.toString();
			if (!httpPost.isAborted()) httpPost.abort();
		}
		if (formParams != null) {
			formParams.clear();
		}
		if (cancelled) {
			return "cancel";
		} else {
			return result;
		}
	}

	/**
	 * Returns its result in the same forms as post and also clears the caller's parameter list.
	 */
	public String get(String mURL, List<NameValuePair> formParams) {
		result = "";
		cancelled = false;
		if (formParams != null) {
			// Parameters are appended after a "?" as "&name=value", with both parts passed through
			// Uri.encode. For example, "/p" with a=1 and b=x y becomes "/p?&a=1&b=x%20y".
			if (!mURL.contains("?")) {
				mURL = mURL + "?";
			}
			for (NameValuePair param : formParams) {
				mURL = mURL + "&" + Uri.encode(param.getName()) + "=" + Uri.encode(param.getValue());
			}
		}
		HttpGet httpGet = new HttpGet(mURL);
		try {
			if (httpClient == null) initClient();
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				entity.consumeContent();
			} else {
				result = Integer.toString(statusCode);
			}
			if (!httpGet.isAborted()) httpGet.abort();
			AppSettingsManager.printLog("result", result);
		} catch (Exception e) {
			
			AppSettingsManager.printLog("Exception", e.toString());
			result = e.toString();
			if (!httpGet.isAborted()) httpGet.abort();
			
		}
		if (formParams != null) {
			formParams.clear();
		}
		if (cancelled) {
			return "cancel";
		} else {
			return result;
		}
	}
	
	
	public void closeConnection() {
		// Shuts down on a background thread like release, but keeps formParams.
		new Thread() {
			@Override
			public void run() {					
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
			}
		}.start();
	}

	/**
	 * The dialog is built but not shown, and touches outside it do not close it. Only the
	 * horizontal style displays the percentage that downloadFile sets.
	 */
	public ProgressDialog showProgress(String title, Boolean setHorizontal) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(context.getResources().getString(R.string.StrIntnetNote));
		if (setHorizontal) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progressDialog.setIndeterminate(false);
		progressDialog.setCanceledOnTouchOutside(false);		
		return progressDialog;
	}

	/**
	 * Saves the file at the server URL plus APKName to the external storage root under the same
	 * name. Returns StrURLAIResult0 on success and StrURLResultError otherwise. pd must be
	 * non-null, since every chunk updates it.
	 */
	public String downloadFile(String APKName, ProgressDialog pd) {
		try {
			String strUrl = getServerUrl() + APKName;
			HttpGet getRequest = new HttpGet(strUrl);
			if (httpClient == null) initClient();
			HttpResponse resp = httpClient.execute(getRequest);
			HttpEntity entity = resp.getEntity();
			long file_size = entity.getContentLength();
			InputStream in = entity.getContent();
			// A body of 1024 bytes or less, an unknown length (-1) or a non-200 status counts as
			// failure, and nothing is written.
			if (in != null && file_size > 1024 && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				File f = new File(Environment.getExternalStorageDirectory(), APKName);
				FileOutputStream fos = new FileOutputStream(f);
				try {
					byte[] buf = new byte[1024];
					int readcount = 0;
					int downloadcount = 0;
					while (true) {
						if ((readcount = in.read(buf)) == -1)
							break;
						fos.write(buf, 0, readcount);
						downloadcount = downloadcount + readcount;
						// The long multiplication keeps downloadcount * 100 from overflowing int.
						// With a file_size of 4096 and reads of 1024 bytes, the progress goes 25,
						// 50, 75, 100.
						int per = (int) ((downloadcount * 100L) / file_size);
						pd.setProgress(per);
						// Stops early once more bytes arrive than the announced length; otherwise
						// the loop ends at end of stream.
						if (downloadcount > file_size) {
							pd.setProgress(100);
							break;
						}
					}
					fos.flush();
				} finally {
					fos.close();
					in.close();
				}
				return context.getResources().getString(R.string.StrURLAIResult0);
			} else {
				return context.getResources().getString(R.string.StrURLResultError);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.StrURLResultError);
		}
	}

	/**
	 * POSTs the type "2", the usage and the device info to the server URL plus the CYJSecure.de
	 * output for StrURLPversion, using a new client with 3-second timeouts. Returns the response
	 * body whatever the status, or "N" on any exception.
	 */
	public String checkVersion(String usage, String deviceInfo) {
		result = "N";
		String url = getServerUrl() + CYJSecure.de(context.getResources().getString(R.string.StrURLPversion));
		HttpPost httppost = new HttpPost(url);
		HttpClient cclient = new DefaultHttpClient();
		try {
			cclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 3000);
			cclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
			formParams.clear();
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLAIType), "2"));
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLUSE), usage));
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLVsystem), deviceInfo));
			if (formParams != null && formParams.size() > 0) {
				httppost.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
			}
			HttpResponse httpResponse = cclient.execute(httppost);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			result = "N";
		} finally {
			cclient.getConnectionManager().shutdown();
			httppost.abort();
		}
		return result;
	}

	/**
	 * True only when there is an active network and it reports itself as available.
	 */
	public Boolean isNetworkAvailable() {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetwork = conn.getActiveNetworkInfo();
		return currentNetwork != null && currentNetwork.isAvailable();
	}

	/**
	 * Works like checkVersion but sends state, statInfo and statText to the StrURLPData path; on
	 * an exception the result keeps its initial "N".
	 */
	public String postData(String state, String statInfo, String statText) {
		result = "N";
		String url = getServerUrl() + CYJSecure.de(context.getResources().getString(R.string.StrURLPData));
		HttpPost httppost = new HttpPost(url);
		HttpClient cclient = new DefaultHttpClient();
		try {
			cclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 3000);
			cclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
			formParams.clear();
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLAIType), state));
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLDataSystem), statInfo));
			formParams.add(new BasicNameValuePair(context.getResources().getString(R.string.StrURLDataOther), statText));
			httppost.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
			HttpResponse httpResponse = cclient.execute(httppost);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		cclient.getConnectionManager().shutdown();
		httppost.abort();
		return result;
	}
	
	/**
	 * The URL is read once from the server.url system property, falling back to a built-in
	 * default, and then cached; an empty string marks it as not yet loaded.
	 */
	public String getServerUrl() {
		if (serverUrl.equals(""))
			serverUrl = System.getProperty("server.url", "http://server.example/");
		return serverUrl;
	}
	
	/**
	 * Reads the same server.url property and default as getServerUrl, but caches the value
	 * separately.
	 */
	public String getBackupUrl() {
		if (backupUrl.equals(""))
			backupUrl = System.getProperty("server.url", "http://server.example/");
		return backupUrl;
	}
	
	/**
	 * Uses the same caching, reading from the home.url property.
	 */
	public String getHomeUrl() {
		if (homeUrl.equals(""))
			homeUrl = System.getProperty("home.url", "http://home.example/");
		return homeUrl;
	}
}
