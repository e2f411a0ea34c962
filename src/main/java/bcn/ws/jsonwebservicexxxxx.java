/*
 * Calls one SOAP web-service method and turns its JSON-array reply into a table of strings. The
 * constructor writes the shared static address, method name and SOAP action, taking the server
 * from constant.ip. getdata reads those statics, so a constructor must run first, and the latest
 * one decides the method every later getdata call hits.
 */
package bcn.ws;

import android.os.StrictMode;

import java.lang.reflect.Array;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class jsonwebservicexxxxx {

	public static String NAMESPACE = "http://tempuri.org/";
	public static String ServerName = "";
	public static String URL = "";
	public static String METHOD_NAME = "";
	public static String SOAP_ACTION = "";

	/**
	 * getdata sets these three flags for a timeout, an unknown host or any other failure, and
	 * never sets them back to false.
	 */
	static boolean timeoutexcep = false;
	static boolean httpexcep = false;
	static boolean genexcep = false;

	public jsonwebservicexxxxx(String METHOD_NAME, String SERVICE_NAME) {
		// Defaults only when nothing has set the address yet, so a configured one is kept
		if (constant.ip == null) new constant();

		ServerName = constant.ip;
		this.METHOD_NAME = METHOD_NAME;
		URL = ServerName + SERVICE_NAME;
		SOAP_ACTION = NAMESPACE + this.METHOD_NAME;
	}

	public static Object[][] getdata(String[] prn, String[] val, String[] field)

	{
		Object[][] arr = null;

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// Permitting everything lets the blocking HTTP call below run on the calling thread
		// without StrictMode stopping it.
		StrictMode.setThreadPolicy(policy);

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		if (prn != null && val != null) {
			for (int i = 0; i < prn.length; i++) {
				// Names and values pair by index, so val needs at least as many entries as prn.
				request.addProperty(prn[i], val[i]);
			}
		}

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		soapEnvelope.dotNet = true;

		soapEnvelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);

		String responseJSON = "";

		try {

			androidHttpTransport.call(SOAP_ACTION, soapEnvelope);

			SoapPrimitive resultString = (SoapPrimitive) soapEnvelope
					.getResponse();

			responseJSON = resultString.toString();

			JSONArray jarray = new JSONArray(responseJSON);

			// An empty array leaves arr null, so callers get null both for no rows and for errors.
			if (jarray.length() > 0) {

				arr = (Object[][]) Array.newInstance(Object.class,
						jarray.length(), field.length);

				for (int i = 0; i < jarray.length(); i++) {

					for (int j = 0; j < field.length; j++) {

						// Each row is one JSON object and each column one requested key; a missing
						// key gives "", e.g. {"a":"1"} with field {"a","b"} yields the row
						// ["1",""].
						arr[i][j] = jarray.getJSONObject(i).optString(
								field[j], "");
					}

				}

			}

		} catch (SocketTimeoutException e) {
			timeoutexcep = true;
			e.printStackTrace();
			return null;
		} catch (UnknownHostException e) {
			httpexcep = true;
			e.printStackTrace();
			return null;
		} catch (Exception e) {

			genexcep = true;
			e.printStackTrace();
			return null;
		}

		return arr;
	}

}
