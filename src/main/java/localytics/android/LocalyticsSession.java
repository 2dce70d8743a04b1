/*
 * Records app usage sessions as small text files in a private directory and later posts all of
 * them in one upload. open writes a create entry to an _open file, close writes an update entry to
 * a _close file and stores the session UUID after the device id line of the manager file, and a
 * constructor with reconnect reads that UUID back so the same session continues. uploadSessions
 * reads every session file on a low-priority thread, posts their text and deletes them after
 * status 200. Public methods swallow every exception.
 */
package localytics.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocalyticsSession {
	private static final String PARAM_APP_VERSION = "application_version";
	private static final String PARAM_APP_ID = "localytics_application_id";
	private static final String PARAM_SESSION_ID = "id";
	private static final String PARAM_CLIENT_TIME = "client_time";
	private static final String PARAM_CLOSED_TIME = "closed_at_client_time";
	
	private static final int ACTION_CREATE = 0;
	private static final int ACTION_UPDATE = 1;
	private static final String ACTION_CREATE_STR = "create";
	private static final String ACTION_UPDATE_STR = "update";
	/**
	 * Cap on stored sessions; the constructor compares it against the file count in the directory,
	 * and a full queue makes open and close do nothing.
	 */
	private static final int MAX_NUM_SESSION = 10;
	private static final String SESSION_FILE_PREFIX = "localytics_session_";
	private static final String SUFFIX_OPEN = "_open";
	private static final String SUFFIX_CLOSE = "_close";
	private static final String LOCALYTICS_DIR = "localytics";
	private static final String LOCALYTICS_FILE = "localytics_manager";
	
	private static final String PARAM_DEVICE_PLATFORM = "device_platform";
	private static final String PARAM_OS_VERSION = "os_version";
	private static final String PARAM_DEVICE_MODEL = "device_model";
	private static final String PARAM_LANGUAGE = "language";
	private static final String PARAM_LOCALE_COUNTRY = "locale_country";
	private static final String PARAM_CARRIER = "carrier";
	private static final String PARAM_DEVICE_COUNTRY = "device_country";
	private static final String PARAM_NETWORK_COUNTRY = "network_country";
	private static final String PARAM_CONNECTION_TYPE = "connection_type";
	private static final String PARAM_CLIENT_VERSION = "client_version";
	private static final String PARAM_DEVICE_ID = "device_id";
	private static final String CLIENT_VERSION = "0.9";
	
	/**
	 * These flags make open and close one-shot per instance; isUploading is volatile because the
	 * upload thread clears it while callers read it.
	 */
	private boolean hasOpenedSession = false;
	private boolean hasClosedSession = false;
	private volatile boolean isUploading = false;
	private boolean isQueueFull = false;
	private String appKey;
	private Context appContext;
	private String sessionUUID;
	private UploadWorkerThread uploadThread;
	
	/**
	 * The constructor that must be called before using any of the analytics gathering
	 * methods in this class.
	 * 
	 * @param appContext      Application context
	 * @param applicationKey  Key for this particular application
	 * @param reconnect       True to try to reconnect to a saved session UUID
	 */
	public LocalyticsSession(Context appContext, String applicationKey, boolean reconnect) {
		appKey = applicationKey;
		this.appContext = appContext;
		if (reconnect) {
			// getStoredUUID also truncates the manager file back to its device id line, so a
			// stored UUID can be reconnected only once.
			String storedUUID = getStoredUUID();
			if (storedUUID != null) {
				hasOpenedSession = true;
				sessionUUID = storedUUID;
				File fp;
				// With the earlier close entry deleted, only a later close records the end of the
				// reconnected session.
				fp = new File(appContext.getFilesDir() + "/" + LOCALYTICS_DIR + "/" + 
					SESSION_FILE_PREFIX + sessionUUID + SUFFIX_CLOSE);
				if (fp.exists()) {
					fp.delete();
				}
			}
		}
		
		if (!hasOpenedSession) {
			File fp = new File(appContext.getFilesDir() + "/" + LOCALYTICS_DIR);
			// The directory holds the manager file plus an open and a close file per session, so
			// with integer division 21 entries give (21-1)/2 = 10 sessions, which reaches the cap.
			if (fp.exists() && ((fp.list().length - 1) / 2) >= MAX_NUM_SESSION) {
				isQueueFull = true;
			}
		}
	}

	/**
	 * Opens a new session. This should be called whenever your application comes 
	 * into the foreground.
	 */
	public void open() {
		try {
			if (!(hasOpenedSession || isQueueFull)) {
				hasOpenedSession = true;
				sessionUUID = UUID.randomUUID().toString();
				createSession(getOpenSessionString());
			}
		} catch (Exception e) {
			/* All flows should fail silent */
		}
	}
	
	/**
	 * Closes a session. This should be called whenever your application goes 
	 * into the background.
	 */
	public void close() {
		try {
			// close is not gated on hasOpenedSession; a full queue or a second close skips it.
			if (!isQueueFull && !hasClosedSession) {
				hasClosedSession = true;
				StringBuffer closeSession = new StringBuffer();
				// The update entry names the session by UUID and carries only the closing time.
				closeSession.append(getSessionActionString(ACTION_UPDATE));
				closeSession.append(getFormattedDatapointString(PARAM_CLOSED_TIME, getTimeAsDatetime()));
				completeSession(closeSession.toString());
			}
		} catch (Exception e) {
			/* All flows should fail silent */
		}
	}
	
	/**
	 * Uploads any stored sessions in a background thread.
	 */
	public void uploadSessions() {
		try {
			if (!isUploading) {
				isUploading = true;
				uploadThread = new UploadWorkerThread();
				uploadThread.setPriority(Thread.MIN_PRIORITY);
				uploadThread.start();
			}
		} catch (Exception e) {
			/* All flows should fail silent */
		}
	}
	
	/**
	 * Builds one create entry: a header line, a session_datapoint line, then one indented key:
	 * value line per device and app fact.
	 */
	private String getOpenSessionString() {
		StringBuffer openSession = new StringBuffer();
		TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
		PackageManager packageManager = appContext.getPackageManager();
		
		openSession.append(getSessionActionString(ACTION_CREATE));
		openSession.append(getFormattedDatapointString(PARAM_SESSION_ID, sessionUUID));
		openSession.append(getFormattedDatapointString(PARAM_APP_ID, appKey));
		openSession.append(getFormattedDatapointString(PARAM_APP_VERSION, getAppVersion(packageManager)));
		openSession.append(getFormattedDatapointString(PARAM_CLIENT_VERSION, CLIENT_VERSION));
		openSession.append(getFormattedDatapointString(PARAM_CLIENT_TIME, getTimeAsDatetime()));
		openSession.append(getFormattedDatapointString(PARAM_DEVICE_ID, getDeviceId()));
		openSession.append(getFormattedDatapointString(PARAM_DEVICE_PLATFORM, "Android"));
		openSession.append(getFormattedDatapointString(PARAM_OS_VERSION, Build.VERSION.RELEASE));
		openSession.append(getFormattedDatapointString(PARAM_DEVICE_MODEL, Build.MODEL));
		openSession.append(getFormattedDatapointString(PARAM_LANGUAGE, Locale.getDefault().getLanguage()));
		openSession.append(getFormattedDatapointString(PARAM_LOCALE_COUNTRY, Locale.getDefault().getCountry()));
		openSession.append(getFormattedDatapointString(PARAM_CARRIER, telephonyManager.getNetworkOperatorName()));
		openSession.append(getFormattedDatapointString(PARAM_DEVICE_COUNTRY, telephonyManager.getSimCountryIso()));
		openSession.append(getFormattedDatapointString(PARAM_NETWORK_COUNTRY, telephonyManager.getNetworkCountryIso()));
		openSession.append(getFormattedDatapointString(
				PARAM_CONNECTION_TYPE, 
				getNetworkType(wifiManager, telephonyManager.getNetworkType())));
		
		return openSession.toString();
	}
	
	/**
	 * Any action other than create or update returns null.
	 */
	private String getSessionActionString(int action) {
		String s = null;
		switch (action) {
			case ACTION_CREATE:
				s = "- action: " + ACTION_CREATE_STR + "\n" +
					"  session_datapoint:\n";
				break;
			case ACTION_UPDATE:
				s = "- action: " + ACTION_UPDATE_STR + "\n" + 
					"  id: " + sessionUUID + "\n" +
					"  session_datapoint:\n";
				break;
		}
		return s;
	}
	
	/**
	 * For example ("language", "en") gives three spaces, then language: en and a newline, so each
	 * datapoint nests under session_datapoint.
	 */
	private static String getFormattedDatapointString(String paramName, String paramValue) {
		StringBuffer formattedString = new StringBuffer("   ");
		formattedString.append(paramName);
		formattedString.append(": ");
		formattedString.append(paramValue);
		formattedString.append("\n");
		
		return formattedString.toString();
	}
	
	private void createSession(String openSessionValues) {
		File fp = getOrCreateFile(LOCALYTICS_DIR, SESSION_FILE_PREFIX + sessionUUID + SUFFIX_OPEN);
		appendDataToFile(fp, openSessionValues);
	}
	
	private void completeSession(String closeSessionValues) {
		File fp;
		
		fp = getOrCreateFile(LOCALYTICS_DIR, SESSION_FILE_PREFIX + sessionUUID + SUFFIX_CLOSE);
		appendDataToFile(fp, closeSessionValues);
		
		// After readLine the file pointer sits past the first newline; setLength cuts the file to
		// the device id and moves the pointer back to its end, so the write leaves the device id,
		// a newline and the session UUID.
		fp = getOrCreateFile(LOCALYTICS_DIR, LOCALYTICS_FILE);
		RandomAccessFile randomAccess;
		try {
			randomAccess = new RandomAccessFile(fp, "rw");
			String firstLine = randomAccess.readLine();
			randomAccess.setLength(firstLine.length());
			randomAccess.write(("\n" + sessionUUID).getBytes());
			randomAccess.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}		
	}
	
	private String getStoredUUID() {
		File fp = getOrCreateFile(LOCALYTICS_DIR, LOCALYTICS_FILE);
		RandomAccessFile randomAccess;
		String storedUUID = null;
		try {
			randomAccess = new RandomAccessFile(fp, "rw");
			String firstLine = randomAccess.readLine();
			// Check if just a Device ID exists or if there is data following it
			if (firstLine == null || randomAccess.length() == firstLine.length()) {
				storedUUID = null;
				randomAccess.close();
			} else {
				String secondLine = randomAccess.readLine();
				storedUUID = secondLine;
				
				// Limit the file to the original Device ID
				randomAccess.setLength(firstLine.length());
				// Close the file
				randomAccess.close();
			}
		} catch (FileNotFoundException e) {
			storedUUID = null;
		} catch (IOException e) {
			storedUUID = null;
		}

		return storedUUID;
	}	
	
	/*
	 * Returns a file handle, creating any required file and directories in the
	 * process, if the file does not exist.
	 */
	private File getOrCreateFile(String path, String filename) {
		File fp;
		String basePath = appContext.getFilesDir() + "/" + path;
		fp = new File(basePath + "/" + filename);
		if (!fp.exists()) {
			// Create the directories to the path
			File pathOnly = new File(basePath);
			pathOnly.mkdirs();
			
			// Create the file itself
			try {
				fp.createNewFile();
			} catch (IOException e) {
				// A failed create returns null instead of a handle.
				fp = null;
			}
		}
		return fp;
	}
	
	private void appendDataToFile(File file, String data) {
		try {
			// The true flag opens in append mode, so repeated writes add to the file and never
			// replace it.
			FileOutputStream fOut = new FileOutputStream(file, true);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
			osw.close();
		} catch (IOException e) {
		}
	}
	
	private String getDeviceId() {
		File fp;
		String deviceId = null;
		
		fp = getOrCreateFile(LOCALYTICS_DIR, LOCALYTICS_FILE);
		// An empty manager file gets a new random device id as its first line; later calls read
		// that line back, so the id persists across sessions.
		if (fp.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			appendDataToFile(fp, deviceId);	
		} else {
			FileInputStream fIn;
			try {
				fIn = new FileInputStream(fp);
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader bufReader = new BufferedReader(isr);
				deviceId = bufReader.readLine();
				bufReader.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		return deviceId;
	}
	
	private static String getNetworkType (WifiManager wifiManager, int networkType) {
		try {
			// An enabled Wi-Fi radio reports wifi whatever the telephony type; if the check
			// throws, the telephony type is used instead.
			if (wifiManager.isWifiEnabled()) {
				return "wifi";
			}
		} catch (Exception e) {
		}
		
		String s;
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				s =  "unknown";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				s = "UMTS";
				break;
			case  TelephonyManager.NETWORK_TYPE_EDGE:
				s = "edge";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				s = "GPRS";
				break;
			// Telephony types without their own case are reported as none.
			default:
				s = "none";
				break;
		}	
		return s;
	}
	
	private String getAppVersion(PackageManager pm) {
		String s = "";
		try {
			s = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
	
	private static String getTimeAsDatetime() {
		// The time is formatted in UTC and followed by a fixed -00:00 offset text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-00:00");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}
	
	private final class UploadWorkerThread extends Thread {
		private static final String ANALYTICS_URL = "http://analytics.localytics.com/api/session_datapoints/bulk";
		private FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Only session files pass, so the manager file holding the device id is never
				// uploaded or deleted.
				return name.startsWith(SESSION_FILE_PREFIX);
			}
		};
		
		public void run() {
			try {
				File fp;
				fp = new File(appContext.getFilesDir() + "/" + LOCALYTICS_DIR);
				if (fp.exists()) {
					String[] files = fp.list(filter);
					StringBuffer postBody = new StringBuffer();
					FileInputStream fIn;
					// Every line of every file is appended with a newline, so the body is the
					// entries in directory listing order.
					for (int i = 0; i < files.length; i++) {
						File sessionFile = getOrCreateFile(LOCALYTICS_DIR, files[i]);
						try {
							fIn = new FileInputStream(sessionFile);
							InputStreamReader isr = new InputStreamReader(fIn);
							BufferedReader bufReader = new BufferedReader(isr);
							
							String inputLine;
							inputLine = bufReader.readLine();
							while (inputLine != null) {
								postBody.append(inputLine + "\n");
								inputLine = bufReader.readLine();
							}	
							bufReader.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
					
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost method = new HttpPost(ANALYTICS_URL);
					try {
						StringEntity body = new StringEntity(postBody.toString());
						method.setEntity(body);
						HttpResponse httpResult = client.execute(method);
						// Only status 200 deletes files, and only those listed before the post;
						// others stay for the next upload.
						if (httpResult.getStatusLine().getStatusCode() == 200) {
							for (int i = 0; i < files.length; i++) {
								File sessionFile = getOrCreateFile(LOCALYTICS_DIR, files[i]);
								sessionFile.delete();
							}
						}
					} catch (UnsupportedEncodingException e) {
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
				} else {
					isUploading = false;
				}
			} catch (Exception ex) {
				/* All flows should fail silent */
			}
			// a later uploadSessions call uploads again
			isUploading = false;
		}
	}
}
