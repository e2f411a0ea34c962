/*
 * Holds the user's login data as public string fields and is Serializable so it can travel between
 * screens as an intent extra.
 */
package bcn.easytocar;

import java.io.Serializable;

public class USERINFO implements Serializable {
    public String USERID = "";
    public String IMEI = "";
    public String USERNAME = "";
    public String USERTYPE = "";
    public String FEXPDATE = "";
    public String TEXPDATE = "";
    public String LAYOUTKEYBOARD = "C";
}
