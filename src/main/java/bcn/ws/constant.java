package bcn.ws;

public class constant {
    private String _appno = "ETC",
            // the system property easytocar.ip points the app at another service address
            _ip = System.getProperty("easytocar.ip", "https://service.example/"),
            _wsip = "https://service.example/",
            _cloudid = "service.example";
    public static String appno, ip, wsip, cloudid;

    // Constructor without parameters
    public constant() {
        appno = _appno;
        ip = _ip;
        wsip = _wsip;
        cloudid = _cloudid;
    }

    // Constructor with parameters; empty values fall back to the defaults
    public constant(String appispon, String ispon) {
        appno = appispon.equals("") ? _appno : appispon;
        ip = ispon.equals("") ? _ip : ispon;

        wsip = _wsip;
        cloudid = _cloudid;
    }
}
