/*
 * Wraps remote operations on iService.asmx. Each method names one operation, passes its parameters
 * as two arrays matched by position, lists the result columns it wants, and returns the table that
 * getdata builds. The first group uses webservice and sets TableName to TBCRC before calling
 * getdata. The later groups use jsonwebservice, set no table name and declare throws Exception. No
 * state is kept between calls, because every method builds a fresh service object, so the methods
 * can be called in any order.
 */
package bcn.controls;

import bcn.ws.jsonwebservice;
import bcn.ws.webservice;

public class ctrretc {
    /**
     * Looks up a phone by imei: the single name in prn goes with the single value in val, and the
     * seven names in field are the columns asked back.
     */
    public Object[][] GetAutherisePhone(String imei)
    {
        String[] prn = { "imei" };
        String[] val = { imei};
        String[] field = { "userid", "username", "usertype","status","systemdate","fromdate","todate"};
        webservice wss = new webservice("GetAutherisePhone", "iService.asmx");
        // Every webservice-based method here sets this same table name before calling getdata.
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Sends imei, status and username as three paired parameters and asks back only a status
     * column.
     */
    public Object[][] SetRequestAutherisePhone(String imei, String status, String username)
    {
        String[] prn = { "imei", "status", "username" };
        String[] val = { imei, status, username };
        String[] field = { "status"};
        webservice wss = new webservice("SetRequestAutherisePhone", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Takes no input: prn and val are both empty, so equal in length, and the operation gets no
     * parameters while eleven columns are requested.
     */
    public Object[][] GetRequestAutherisePhone()
    {
        String[] prn = {};
        String[] val = {};
        String[] field = { "imei", "userid", "username", "status", "statusname", "fromdate", "todate", "systemdate1", "systemdate2", "s1", "s2" };
        webservice wss = new webservice("GetRequestAutherisePhone", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * The five names in prn and the five values in val must stay in the same order, since they are
     * paired by position; adding or moving one in only one array would send a value under the
     * wrong name.
     */
    public Object[][] SetActiveAutherisePhone(String userid, String imei, String status, String periad1, String periad2)
    {
        String[] prn = {"userid", "imei", "status", "periad1", "periad2" };
        String[] val = { userid, imei, status, periad1, periad2 };
        String[] field = { "status" };
        webservice wss = new webservice("SetActiveAutherisePhone", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Requests the same eleven columns as GetRequestAutherisePhone, from a different operation.
     */
    public Object[][] GetChangeAutherisePhone()
    {
        String[] prn = {};
        String[] val = {};
        String[] field = { "imei", "userid", "username", "status", "statusname", "fromdate", "todate", "systemdate1", "systemdate2", "s1", "s2" };
        webservice wss = new webservice("GetChangeAutherisePhone", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * userid and userid_x go as two separate parameters; only status is read back.
     */
    public Object[][] SetChangeAutherisePhone(String userid,String userid_x)
    {
        String[] prn = { "userid","userid_x" };
        String[] val = {  userid,userid_x };
        String[] field = { "status" };
        webservice wss = new webservice("SetChangeAutherisePhone", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Requests eleven columns, adding status and qty in front of the nine that GetSearchEngineList
     * asks for.
     */
    public Object[][] GetSearchEngine(String imei,String regno)
    {
        String[] prn = { "imei" ,"regno"};
        String[] val = { imei,regno };
        String[] field = { "status","qty","company", "code", "brand", "model", "color","branch","province","register","registerno"};
        webservice wss = new webservice("GetSearchEngine", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Requests the same nine columns as GetCRCInfo, but sends only regno.
     */
    public Object[][] GetSearchEngineList(String regno)
    {
        String[] prn = { "regno" };
        String[] val = { regno };
        String[] field = { "company", "code", "brand", "model", "color","branch","province","register","registerno"};
        webservice wss = new webservice("GetSearchEngineList", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    /**
     * The second parameter is named registerno here, where the search methods name it regno.
     */
    public Object[][] GetCRCInfo(String imei,String registerno)
    {
        String[] prn = { "imei" ,"registerno"};
        String[] val = { imei,registerno };
        String[] field = { "company", "code", "brand", "model", "color","branch","province","register","registerno"};
        webservice wss = new webservice("GetCRCInfo", "iService.asmx");
        wss.TableName = "TBCRC";
        Object[][] resval = wss.getdata(prn, val, field);
        return (resval);
    }
    
    
    
    /**
     * JSON form of GetAutherisePhone: the seven letters a to g match the count of the seven named
     * columns above. No TableName is set, and any exception from the jsonwebservice call reaches
     * the caller.
     */
    public Object[][] GetAutherisePhoneJSON(String imei) throws Exception    {
        String[] prn = { "imei" };
        String[] val = { imei};
        String[] field = { "a", "b", "c","d","e","f","g"};
        jsonwebservice obj = new jsonwebservice("GetAutherisePhoneJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * The letters a to k make eleven columns, the same count as GetRequestAutherisePhone.
     */
    public Object[][] GetRequestAutherisePhoneJSON() throws Exception    {
        String[] prn = {};
        String[] val = {};
        String[] field = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k" };
        jsonwebservice obj = new jsonwebservice("GetRequestAutherisePhoneJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Sends the same five parameters in the same order as SetActiveAutherisePhone; only the
     * operation name and service class differ.
     */
    public Object[][] SetActiveAutherisePhoneJSON(String userid, String imei, String status, String periad1, String periad2) throws Exception    {
        String[] prn = {"userid", "imei", "status", "periad1", "periad2" };
        String[] val = { userid, imei, status, periad1, periad2 };
        String[] field = { "status" };
        jsonwebservice obj = new jsonwebservice("SetActiveAutherisePhoneJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Same three parameters and single status column as SetRequestAutherisePhone.
     */
    public Object[][] SetRequestAutherisePhoneJSON(String imei, String status, String username) throws Exception    {
        String[] prn = { "imei", "status", "username" };
        String[] val = { imei, status, username };
        String[] field = { "status"};
        jsonwebservice obj = new jsonwebservice("SetRequestAutherisePhoneJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Asks for only five letters, a to e, where GetSearchEngine asks for eleven named columns.
     */
    public Object[][] GetSearchEngineJSON(String imei,String regno) throws Exception    {
        String[] prn = { "imei" ,"regno"};
        String[] val = { imei,regno };
        String[] field = { "a", "b", "c","d","e"};
        jsonwebservice obj = new jsonwebservice("GetSearchEngineJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Keyed by a single seq value instead of the imei and registerno pair that GetCRCInfo sends;
     * the nine letters a to i match GetCRCInfo's column count.
     */
    public Object[][] GetCRCInfoJSON(String seq) throws Exception    {
        String[] prn = { "seq" };
        String[] val = { seq };
        String[] field = { "a", "b", "c","d","e","f","g","h","i"};
        jsonwebservice obj = new jsonwebservice("GetCRCInfoJSON", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Eleven letters with no parameters, as in GetRequestAutherisePhoneJSON.
     */
    public Object[][] GetChangeAutherisePhoneJSON() throws Exception    {
        String[] prn = {};
        String[] val = {};
        String[] field = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k" };
        jsonwebservice obj = new jsonwebservice("GetChangeAutherisePhoneJSON", "iService.asmx");
       
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Same two paired parameters as SetChangeAutherisePhone, sent through jsonwebservice.
     */
    public Object[][] SetChangeAutherisePhoneJSON(String userid,String userid_x) throws Exception    {
        String[] prn = { "userid","userid_x" };
        String[] val = {  userid,userid_x };
        String[] field = { "status" };
        jsonwebservice obj = new jsonwebservice("SetChangeAutherisePhoneJSON", "iService.asmx");
       
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    
    
    
    /**
     * Same parameters and five-letter column list as GetSearchEngineJSON; only the operation name,
     * with its V5 suffix, differs.
     */
    public Object[][] GetSearchEngineJSONV5(String imei,String regno) throws Exception    {
        String[] prn = { "imei" ,"regno"};
        String[] val = { imei,regno };
        String[] field = { "a", "b", "c","d","e"};
        jsonwebservice obj = new jsonwebservice("GetSearchEngineJSONV5", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
    /**
     * Matches GetCRCInfoJSON except for the operation name.
     */
    public Object[][] GetCRCInfoJSONV5(String seq) throws Exception    {
        String[] prn = { "seq" };
        String[] val = { seq };
        String[] field = { "a", "b", "c","d","e","f","g","h","i"};
        jsonwebservice obj = new jsonwebservice("GetCRCInfoJSONV5", "iService.asmx");
        
        Object[][] resval = obj.getdata(prn, val, field);
        return (resval);
    }
}
