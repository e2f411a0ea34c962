/*
 * Calls one SOAP 1.1 operation of a .NET-style web service and turns its string result, a JSON
 * array of objects, into a table with one row per object and one column per requested field name.
 * getdata makes the blocking call and retries timeouts or unknown hosts, up to three tries.
 * fetchDataAsync runs it on a shared thread pool and hands the table or an error message to the
 * callback on the main thread. The address is constant.ip followed by the path given to the
 * constructor.
 */
package bcn.ws;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Array;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class jsonwebservice {
    private static final String TAG = "JsonWebService";
    private static final String NAMESPACE = "http://tempuri.org/";

    private final String url, methodName, soapAction;
    /**
     * Milliseconds handed to HttpTransportSE on each try; setTimeout must come before getdata to
     * take effect.
     */
    private int timeout = 30000;
    /**
     * One cached pool shared by all instances: threads are created as requests arrive and reused
     * when idle.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public jsonwebservice(String methodName, String path) {
        // Defaults only when nothing has set the address yet, so a configured one is kept
        if (constant.ip == null) new constant();
        String ip = constant.ip;
        this.methodName = methodName;
        // The path is appended with no separator added.
        this.url = ip + path;
        this.soapAction = NAMESPACE + this.methodName;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns 2D Object array of parsed data from SOAP/JSON response.
     */
    public Object[][] getdata(String[] prn, String[] val, String[] field) throws Exception {
        // Only lengths are compared, and only when both arrays are given; if either is null the
        // request goes out without parameters.
        if (prn != null && val != null && prn.length != val.length)
            throw new IllegalArgumentException("Parameter names and values arrays must be of equal length.");

        if (field == null)
            throw new IllegalArgumentException("Field array cannot be null.");

        int retryCount = 0;
        while (retryCount < 3) {
            try {
                SoapObject request = new SoapObject(NAMESPACE, methodName);

                if (prn != null && val != null) {
                    for (int i = 0; i < prn.length; i++) {
                        request.addProperty(prn[i], val[i]);
                    }
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 write the parameters in the form .NET services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(url, timeout);
                httpTransport.call(soapAction, envelope);

                // A response that is not a single primitive fails the cast and surfaces through
                // the generic catch as "Unexpected error: ...".
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                if (response == null) throw new Exception("Response from server is null.");

                String responseJSON = response.toString();
                JSONArray jarray = new JSONArray(responseJSON);

                // Build Object[][] dynamically
                int rows = jarray.length();
                int cols = field.length;
                // Gives Object[rows][cols]; an empty JSON array yields zero rows.
                Object[][] arr = (Object[][]) Array.newInstance(Object.class, rows, cols);

                for (int i = 0; i < rows; i++) {
                    JSONObject obj = jarray.getJSONObject(i);
                    for (int j = 0; j < cols; j++) {
                        // A missing field becomes ""; numbers and other values come back as their
                        // string form.
                        arr[i][j] = obj.optString(field[j], "");
                    }
                }
                return arr;

            } catch (SocketTimeoutException | UnknownHostException e) {
                // Tries one and two sleep a second before going again; the third failure throws,
                // and an exception thrown inside this catch is not caught by the sibling catches,
                // so its message reaches the caller as written.
                retryCount++;
                Log.w(TAG, "Network timeout/unreachable, retrying (" + retryCount + "/3)...");
                if (retryCount >= 3)
                    throw new Exception("Network connection failed or timed out after retries.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
            } catch (JSONException je) {
                throw new Exception("Error parsing JSON response: " + je.getMessage());
            } catch (Exception e) {
                // Every other failure, including the null response above, is rethrown with only
                // its message behind the prefix.
                throw new Exception("Unexpected error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Async callback interface
     */
    public interface Callback {
        void onSuccess(Object[][] result);
        void onError(String errorMsg);
    }

    /**
     * Asynchronous version for use from UI thread
     */
    public void fetchDataAsync(String[] prn, String[] val, String[] field, Callback callback) {
        // The call runs off the main thread; both outcomes are posted to the main looper, and a
        // null callback is tolerated.
        executor.execute(() -> {
            try {
                Object[][] result = getdata(prn, val, field);
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess(result);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in fetchDataAsync: ", e);
                mainHandler.post(() -> {
                    // An exception without a message is reported with a fixed text.
                    if (callback != null) callback.onError(e.getMessage() != null ? e.getMessage() : "Unknown error occurred.");
                });
            }
        });
    }
}
