/*
 * Stand-in for the iService.asmx web service that the app calls (that server can't be had here):
 * a small working replacement, SOAP 1.1 over HTTP on 127.0.0.1, namespace http://tempuri.org/.
 * Its data lives in memory, seeded from iservice-seed.txt beside this file: vehicles and pending
 * device requests (never an active device; only an approval through SetActiveAutherisePhone makes
 * one active, until its to-date).
 * Each operation answers a string in <op>Result: the JSON operations a JSON array of objects keyed
 * "a", "b", ... in the order of the fields the app asks for, the others a DataSet-like XML string of
 * <TBCRC> rows with one element per field. Dates are dd/MM/yyyy from the clock.
 *
 * Start alone, from the project root:  java stubs/iservice/org/tempuri/IService.java [port [seed file]]
 */
package org.tempuri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class IService {
    static final String NS = "http://tempuri.org/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final Path SEED = Paths.get("stubs/iservice/org/tempuri/iservice-seed.txt");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static final String[] PHONE = {"userid", "username", "usertype", "status", "systemdate", "fromdate", "todate"};
    static final String[] PHONE_ROW = {"imei", "userid", "username", "status", "statusname", "fromdate", "todate",
            "systemdate1", "systemdate2", "s1", "s2"};
    static final String[] STATUS = {"status"};
    static final String[] SEARCH = {"status", "qty", "company", "code", "brand", "model", "color", "branch",
            "province", "register", "registerno"};

    /** A device authorisation: N waiting, R renewal asked, A active until {@code to}, X expired. */
    static class Phone {
        String imei, userid, username, usertype, status;
        LocalDate from, to;
    }

    /** seq, company, code, brand, model, color, branch, province, register, registerno */
    final List<String[]> vehicles = new ArrayList<>();
    final List<Phone> phones = new ArrayList<>();
    private HttpServer server;

    public IService(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("V")) {
                vehicles.add(Arrays.copyOfRange(f, 1, 11));
            } else if (f[0].equals("P")) {
                Phone p = new Phone();
                p.imei = f[1];
                p.userid = f[2];
                p.username = f[3];
                p.usertype = f[4];
                p.status = "N";
                phones.add(p);
            }
        }
    }

    /** Serves on 127.0.0.1:port (0 takes a free port) until stop(). */
    public static IService start(int port, Path seed) throws IOException {
        IService s = new IService(seed);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/iService.asmx", s::handle);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Paths.get(args[1]) : SEED);
        System.out.println("iService.asmx at " + s.url() + "iService.asmx");
    }

    // ------------------------------------------------------------------ SOAP

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            if (!ex.getRequestMethod().equals("POST")) throw new IllegalArgumentException("POST a SOAP 1.1 envelope");
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
            Node bodies = doc.getElementsByTagNameNS(ENV, "Body").item(0);
            Element op = bodies == null ? null : firstElement(bodies);
            if (op == null) throw new IllegalArgumentException("no operation in the SOAP body");
            Map<String, String> params = new HashMap<>();
            for (Element p = firstElement(op); p != null; p = nextElement(p)) params.put(p.getLocalName(), p.getTextContent());
            String name = op.getLocalName();
            String result;
            synchronized (this) {
                result = call(name, params);
            }
            body = "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + escape(result)
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<soap:Fault><faultcode>soap:" + (e instanceof IllegalArgumentException ? "Client" : "Server")
                    + "</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs one operation and answers its result string. */
    String call(String op, Map<String, String> p) {
        String imei = p.getOrDefault("imei", "");
        List<String[]> rows = new ArrayList<>();
        String[] fields = null; // the field names, which only the XML answers carry
        switch (op) {
            case "GetAutherisePhone":
            case "GetAutherisePhoneJSON": {
                fields = PHONE;
                Phone ph = phoneByImei(imei);
                if (ph != null)
                    rows.add(new String[] {ph.userid, ph.username, ph.usertype, status(ph), dmy(grantEnd(false)),
                            dmy(ph.from), dmy(ph.to)});
                break;
            }
            case "SetRequestAutherisePhone":
            case "SetRequestAutherisePhoneJSON": {
                fields = STATUS;
                Phone ph = phoneByImei(imei);
                if (ph == null) {
                    ph = new Phone();
                    ph.imei = imei;
                    ph.userid = nextUserid();
                    ph.usertype = "U";
                    ph.status = "N";
                    phones.add(ph);
                } else if (status(ph).equals("X")) {
                    ph.status = "R";
                }
                ph.username = p.getOrDefault("username", "");
                rows.add(new String[] {"Y"});
                break;
            }
            case "GetRequestAutherisePhone":
            case "GetRequestAutherisePhoneJSON":
            case "GetChangeAutherisePhone":
            case "GetChangeAutherisePhoneJSON": {
                fields = PHONE_ROW;
                LocalDate d1 = grantEnd(false), d2 = grantEnd(true);
                for (Phone ph : phones) {
                    String s = status(ph);
                    rows.add(new String[] {ph.imei, ph.userid, ph.username, s, statusName(s), dmy(ph.from), dmy(ph.to),
                            dmy(d1), dmy(d2), reaches(ph, d1), reaches(ph, d2)});
                }
                break;
            }
            case "SetActiveAutherisePhone":
            case "SetActiveAutherisePhoneJSON": {
                fields = STATUS;
                Phone ph = null;
                for (Phone x : phones)
                    if (x.userid.equals(p.get("userid")) && x.imei.equals(imei)) ph = x;
                String s = p.getOrDefault("status", "");
                boolean done = ph != null;
                if (done && s.equals("A")) {
                    ph.status = "A";
                    ph.from = LocalDate.now();
                    ph.to = grantEnd("1".equals(p.get("periad2")));
                } else if (done && s.equals("X")) {
                    ph.status = "X";
                } else if (done && s.equals("D")) {
                    phones.remove(ph);
                } else {
                    done = false;
                }
                rows.add(new String[] {done ? "Y" : "N"});
                break;
            }
            case "SetChangeAutherisePhone":
            case "SetChangeAutherisePhoneJSON": {
                fields = STATUS;
                Phone to = phoneByUserid(p.get("userid")), from = phoneByUserid(p.get("userid_x"));
                boolean done = to != null && from != null && to != from;
                if (done) {
                    to.imei = from.imei;
                    phones.remove(from);
                }
                rows.add(new String[] {done ? "Y" : "N"});
                break;
            }
            case "GetSearchEngine": {
                fields = SEARCH;
                Phone ph = phoneByImei(imei);
                String s = ph == null ? "" : status(ph);
                List<String[]> found = s.equals("A") ? byRegisterno(p.getOrDefault("regno", "")) : List.of();
                for (String[] v : found)
                    rows.add(new String[] {s, String.valueOf(found.size()), v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]});
                if (rows.isEmpty()) rows.add(new String[] {s, "0", "", "", "", "", "", "", "", "", ""});
                break;
            }
            case "GetSearchEngineJSONV5": {
                Phone ph = phoneByImei(imei);
                if (ph == null || !status(ph).equals("A")) {
                    rows.add(new String[] {"-99", "", "", "", ""});
                    break;
                }
                for (String[] v : byRegisterno(decode(p.getOrDefault("regno", ""))))
                    rows.add(new String[] {v[0], v[3], v[7], encode(v[8]), v[9]});
                break;
            }
            case "GetCRCInfoJSONV5": {
                for (String[] v : vehicles)
                    if (v[0].equals(p.get("seq")))
                        rows.add(new String[] {v[1], v[2], v[3], v[4], v[5], v[6], v[7], encode(v[8]), v[9]});
                break;
            }
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
        return op.endsWith("JSON") || op.endsWith("JSONV5") ? json(fields == STATUS ? STATUS : null, rows)
                : dataSet(fields, rows);
    }

    // ------------------------------------------------------------------ data

    Phone phoneByImei(String imei) {
        for (Phone p : phones) if (p.imei.equals(imei)) return p;
        return null;
    }

    Phone phoneByUserid(String userid) {
        for (Phone p : phones) if (p.userid.equals(userid)) return p;
        return null;
    }

    String nextUserid() {
        int max = 1000;
        for (Phone p : phones) max = Math.max(max, Integer.parseInt(p.userid));
        return String.valueOf(max + 1);
    }

    List<String[]> byRegisterno(String regno) {
        List<String[]> out = new ArrayList<>();
        for (String[] v : vehicles) if (v[9].equals(regno.trim())) out.add(v);
        return out;
    }

    /** An active authorisation whose to-date has passed reads as expired. */
    static String status(Phone p) {
        return p.status.equals("A") && p.to.isBefore(LocalDate.now()) ? "X" : p.status;
    }

    static String statusName(String status) {
        switch (status) {
            case "N": return "รออนุมัติ";
            case "R": return "ขอต่ออายุ";
            case "A": return "ใช้งาน";
            case "X": return "หมดอายุ";
            default: return status;
        }
    }

    /** A grant runs to the end of this month, or of the next one. */
    static LocalDate grantEnd(boolean nextMonth) {
        return LocalDate.now().plusMonths(nextMonth ? 1 : 0).with(TemporalAdjusters.lastDayOfMonth());
    }

    static String reaches(Phone p, LocalDate end) {
        return p.to != null && !p.to.isBefore(end) ? "A" : "";
    }

    static String dmy(LocalDate d) {
        return d == null ? "" : d.format(DMY);
    }

    // The V5 operations carry the searched number and the register letters URL-encoded (UTF-8).
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- format

    /** JSON keys: the given ones (the Set operations' "status"), else "a", "b", ... */
    static String json(String[] keys, List<String[]> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] r : rows) {
            if (sb.length() > 1) sb.append(',');
            sb.append('{');
            for (int i = 0; i < r.length; i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(keys != null ? keys[i] : String.valueOf((char) ('a' + i))).append("\":\"");
                for (char c : r[i].toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    static String dataSet(String[] fields, List<String[]> rows) {
        StringBuilder sb = new StringBuilder("<NewDataSet>");
        for (String[] r : rows) {
            sb.append("<TBCRC>");
            for (int i = 0; i < fields.length; i++)
                sb.append('<').append(fields[i]).append('>').append(escape(r[i])).append("</").append(fields[i]).append('>');
            sb.append("</TBCRC>");
        }
        return sb.append("</NewDataSet>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }
}
