/*
 * Holds one table in a static field shared by every caller, replaced by setData and reset to null
 * by clear.
 */
package bcn.controls;

public class TableDataStore {
	private static Object[][] data = null;

	public static void setData(Object[][] d) {
		data = d;
	}

	public static Object[][] getData() {
		return data;
	}

	public static void clear() {
		data = null;
	}
}
