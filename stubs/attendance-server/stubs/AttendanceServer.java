// Stand-in for the attendance server, which can't be had here. A small HTTP server (JDK only) that
// answers the three paths the app calls from its data file, attendance-data.txt beside this
// folder, and records in memory what the app reports. Run it alone from the project's root:
//     java stubs/attendance-server/stubs/AttendanceServer.java [port]
// The default port is the one that app_server_url (src/main/res/values/strings.xml) names. The
// tests start it in-process with start(port).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AttendanceServer {

    public static final int DEFAULT_PORT = 8642;
    static final Path DATA_FILE = Path.of("stubs", "attendance-server", "attendance-data.txt");
    static final String PATH_PREFIX = "/ap_zenvavia_attendance_surveyor_time_";
    static final DateTimeFormatter DATE_DISPLAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter DATETIME_DISPLAY = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a", Locale.ENGLISH);

    /** Records of the data file by kind ("surveyor", "warehouse", ...), then by id. */
    private final Map<String, Map<String, String[]>> data = new HashMap<>();
    /** What was reported, by surveyor id and reporting date. */
    private final Map<String, Map<String, String>> reports = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Attendance server stand-in listening on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        AttendanceServer attendanceServer = new AttendanceServer();
        for (String line : Files.readAllLines(DATA_FILE, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                attendanceServer.data.computeIfAbsent(fields[0], kind -> new HashMap<>()).put(fields[1], fields);
            }
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", attendanceServer::handle);
        httpServer.start();
        return httpServer;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2) {
                parameters.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(path + " " + parameters);
        try {
            Map<String, String> reply;
            switch (path.startsWith(PATH_PREFIX) ? path.substring(PATH_PREFIX.length()) : path) {
                case "reporting_info_get":
                    reply = reportingInfo(parameters.getOrDefault("mobilePhoneNumber", ""));
                    break;
                case "report_in":
                    reply = reportIn(parameters);
                    break;
                case "report_out":
                    reply = reportOut(parameters);
                    break;
                default:
                    throw new Refusal(404, "No such path: " + path);
            }
            StringBuilder json = new StringBuilder();
            for (Map.Entry<String, String> entry : reply.entrySet()) {
                json.append(json.length() == 0 ? "{" : ",").append('"').append(entry.getKey()).append("\":\"")
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).append('"');
            }
            send(exchange, 200, "application/json", json.append('}').toString());
        } catch (Refusal refusal) {
            send(exchange, refusal.code, "text/plain", refusal.getMessage());
        }
    }

    private Map<String, String> reportingInfo(String mobilePhoneNumber) throws Refusal {
        String digits = mobilePhoneNumber.replaceAll("[^0-9]", "");
        String[] surveyor = data.get("surveyor").values().stream()
                .filter(record -> record[3].equals(digits)).findFirst()
                .orElseThrow(() -> new Refusal(410, "No surveyor with the mobile number " + mobilePhoneNumber));
        String[] warehouse = data.get("warehouse").get(surveyor[5]);
        String[] society = data.get("society").getOrDefault(warehouse[7], new String[]{"", "", "", "-"});
        String[] shift = data.get("shift").getOrDefault(surveyor[6], new String[]{"", "", "", "", ""});
        LocalDate today = LocalDate.now();
        Map<String, String> report = reports.getOrDefault(surveyor[1] + "|" + today, Map.of());
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("surveyorId", surveyor[1]);
        reply.put("surveyorName", surveyor[2]);
        reply.put("surveyorDeactivationDatetimeDisplay", display(surveyor[4]));
        reply.put("tehsilWarehouseId", warehouse[1]);
        reply.put("tehsilWarehouseName", warehouse[2]);
        reply.put("tehsilWarehouseLocationLatitude", warehouse[3]);
        reply.put("tehsilWarehouseLocationLongitude", warehouse[4]);
        reply.put("tehsilWarehouseLocationRadiusMeters", warehouse[5]);
        reply.put("tehsilWarehouseDeactivationDatetimeDisplay", display(warehouse[6]));
        reply.put("tehsilWarehouseSocietyId", society[1]);
        reply.put("tehsilWarehouseSocietyName", society[2]);
        reply.put("tehsilWarehouseSocietyDeactivationDatetimeDisplay", display(society[3]));
        reply.put("reportingDate", today.toString());
        reply.put("reportingDateDisplay", today.format(DATE_DISPLAY));
        reply.put("surveyorWorkShiftId", shift[1]);
        reply.put("surveyorWorkShiftName", shift[2]);
        reply.put("surveyorWorkShiftStartTimeDisplay", shift[3]);
        reply.put("surveyorWorkShiftEndTimeDisplay", shift[4]);
        reply.put("reportingInAllowed", surveyor[7]);
        reply.put("reportingOutAllowed", surveyor[8]);
        reply.put("reportingInDatetimeDisplay", report.getOrDefault("reportingInDatetimeDisplay", ""));
        reply.put("mobileDeviceType", report.getOrDefault("mobileDeviceType", ""));
        reply.put("mobileDeviceId", report.getOrDefault("mobileDeviceId", ""));
        reply.put("reportingOutDatetimeDisplay", report.getOrDefault("reportingOutDatetimeDisplay", ""));
        return reply;
    }

    private Map<String, String> reportIn(Map<String, String> parameters) throws Refusal {
        String key = reportKey(parameters);
        if (reports.containsKey(key)) {
            throw new Refusal(409, "Already reported in on " + parameters.get("reportingDate"));
        }
        Map<String, String> report = new HashMap<>(parameters);
        report.put("reportingInDatetimeDisplay", LocalDateTime.now().format(DATETIME_DISPLAY));
        reports.put(key, report);
        return Map.of("reportingInDatetimeDisplay", report.get("reportingInDatetimeDisplay"));
    }

    private Map<String, String> reportOut(Map<String, String> parameters) throws Refusal {
        Map<String, String> report = reports.get(reportKey(parameters));
        if (report == null) {
            throw new Refusal(409, "Not reported in on " + parameters.get("reportingDate"));
        }
        if (report.containsKey("reportingOutDatetimeDisplay")) {
            throw new Refusal(409, "Already reported out on " + parameters.get("reportingDate"));
        }
        report.put("reportingOutLatitude", parameters.get("reportingOutLatitude"));
        report.put("reportingOutLongitude", parameters.get("reportingOutLongitude"));
        report.put("reportingOutDatetimeDisplay", LocalDateTime.now().format(DATETIME_DISPLAY));
        return Map.of("reportingOutDatetimeDisplay", report.get("reportingOutDatetimeDisplay"));
    }

    private String reportKey(Map<String, String> parameters) throws Refusal {
        String surveyorId = parameters.get("surveyorId");
        if (surveyorId == null || !data.get("surveyor").containsKey(surveyorId)) {
            throw new Refusal(404, "Unknown surveyor " + surveyorId);
        }
        return surveyorId + "|" + parameters.get("reportingDate");
    }

    private static String display(String isoDatetime) {
        return isoDatetime.equals("-") ? "" : LocalDateTime.parse(isoDatetime).format(DATETIME_DISPLAY);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
