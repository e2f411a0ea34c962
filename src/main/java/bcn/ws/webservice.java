/*
 * Calls one SOAP web-service method whose reply is an XML string and flattens its repeated record
 * elements into a table of strings. The constructor writes the shared static address, method name
 * and SOAP action, which getdata then reads, so a constructor must run first. TableName picks the
 * record tag, and the helpers below parse the string and pull each field's text. Failures return
 * null and leave a message in ErrorMsg.
 */
package bcn.ws;

import android.os.StrictMode;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class webservice

{

	public static String NAMESPACE = "http://tempuri.org/";
	public static String ServerName = "";
	public static String URL = "";
	public static String METHOD_NAME = "";
	public static String SOAP_ACTION = "";
	private static Object resultRequestSOAP = null;
	/**
	 * Tag name of the record elements that become rows; if it matches nothing, getdata returns a
	 * table with zero rows.
	 */
	public static String TableName = "";

	/**
	 * Text of the last getdata failure; a successful call does not clear it.
	 */
	public static String ErrorMsg = "";

	static Object response;

	public webservice(String METHOD_NAME, String SERVICE_NAME) {
		// Defaults only when nothing has set the address yet, so a configured one is kept
		if (constant.ip == null) new constant();

		ServerName = constant.ip;
		this.METHOD_NAME = METHOD_NAME;
		URL = ServerName + SERVICE_NAME;
		SOAP_ACTION = NAMESPACE + this.METHOD_NAME;
	}

	public static Object[][] getdata(String[] prn, String[] val, String[] field)

	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		if (prn != null && val != null)
			for (int i = 0; i < prn.length; i++)

			{
				request.addProperty(prn[i], val[i]);
			}

		// Sixty-second timeout, in milliseconds.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 60000);

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		soapEnvelope.dotNet = true;

		soapEnvelope.setOutputSoapObject(request);

		SoapPrimitive resultString;
		try {
			androidHttpTransport.call(SOAP_ACTION, soapEnvelope);

			resultString = (SoapPrimitive) soapEnvelope.getResponse();

		} catch (Exception e) {
			e.printStackTrace();
			ErrorMsg = e.toString();
			return null;
		}

		String res = "";
		// A null reply becomes an empty string, which the parser rejects, so it also ends in the
		// null return below.
		if (resultString != null)
			res = resultString.toString();

		Document doc = XMLfromString(res);
		if (doc == null) {
			ErrorMsg = "Wrong XML file structure";
			return null;
		}

		// The search covers the whole tree, so record elements at any depth each become a row.
		NodeList nodes = doc.getElementsByTagName(TableName);

		int rows, col;
		rows = nodes.getLength();
		col = field.length;

		Object[][] arr = (Object[][]) Array.newInstance(Object.class, rows,
				col);
		for (int i = 0; i < rows; i++) {

			Element e = (Element) nodes.item(i);

			for (int j = 0; j < col; j++) {

				// For example, <Table><Name>A</Name></Table> with TableName "Table" and field
				// {"Name"} gives the row ["A"]; an absent field gives "".
				arr[i][j] = getValue(e, field[j]);

			}

		}
		return arr;
	}

	public static final Document XMLfromString(String xml) {
		// &nbsp; is an HTML entity that XML does not define, so leaving it in would make the parse
		// fail.
		xml = xml.replace("&nbsp;", "");
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			doc = db.parse(is);
		} catch (ParserConfigurationException e) {

			System.out.println("XML parse error: " + e.getMessage());
			return null;
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
			return null;
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
			return null;
		}
		return doc;
	}

	/**
	 * Returns only the first text child, so text that follows a child element is skipped; a null
	 * or childless node gives "".
	 */
	public static final String getElementValue(Node elem) {
		Node kid;
		if (elem != null && elem.hasChildNodes()) {
			for (kid = elem.getFirstChild(); kid != null; kid = kid
					.getNextSibling()) {
				if (kid.getNodeType() == Node.TEXT_NODE) {
					return kid.getNodeValue();
				}
			}
		}
		return "";
	}

	public static int numResults(Document doc) {
		Node results = doc.getDocumentElement();
		// The result stays -1 when the root has no count attribute or its value is not an integer.
		int res = -1;
		try {
			res = Integer.valueOf(results.getAttributes()
					.getNamedItem("count").getNodeValue());
		} catch (Exception e) {

		}
		return res;
	}

	public static String getValue(Element item, String str) {

		// Only the first matching descendant is read; when none exists, item(0) is null and
		// getElementValue returns "".
		NodeList n = item.getElementsByTagName(str);
		return getElementValue(n.item(0));
	}



}
