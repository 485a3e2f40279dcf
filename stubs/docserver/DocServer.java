/*
 * Stand-in for the document servers s3.docserver.example and s2.docserver.example (they can't be
 * had). Run it with `java stubs/docserver/DocServer.java [port] [folder] [tls port]` (ports 80
 * and 443 by default, as the app's URLs have none; folder ${java.io.tmpdir}/docserver by
 * default); stubs/hosts points the two names at this machine.
 *
 * On its first start it makes itself a key and certificate for both names (keytool), kept in
 * the folder as docserver.p12, and a trust store, truststore: the JDK's CAs and that
 * certificate, which the tests' JVM is given as javax.net.ssl.trustStore (password changeit).
 * Documents go over TLS only (the /convert/ paths); /ocr answers on both ports.
 *
 *   POST /convert/app.php, /convert/app-win.php  multipart: localfile (the document), randomname
 *        The document is converted to PDF by LibreOffice (headless) and kept, per server name,
 *        as <folder>/<host>/<randomname>.pdf. The type comes from the content, as the app sends
 *        streams without a useful file name.
 *   GET  /convert/p3r68-cdx67/<randomname>.pdf   that PDF, or 404
 *   POST /ocr  multipart: image
 *        tesseract (English) makes a searchable PDF of the image, kept as <folder>/<host>/ocr/<id>.pdf;
 *        the answer is a page that links it.
 *   GET  /ocr/<id>.pdf                           that PDF, or 404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DocServer {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Object CONVERTER_LOCK = new Object();

    private static final String PASSWORD = "changeit";

    private static Path folder;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        folder = Paths.get(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/docserver");
        int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        Files.createDirectories(folder);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.createContext("/", DocServer::handle);
        tls.setExecutor(Executors.newFixedThreadPool(4));
        tls.start();
        // the plain port last: once it answers, both do
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DocServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("docserver: http://127.0.0.1:" + port + "/ and https://127.0.0.1:" + tlsPort
                + "/, files in " + folder);
    }

    /** The server's key, made on the first start together with the trust store that holds its certificate. */
    private static SSLContext sslContext() throws Exception {
        Path keyStore = folder.resolve("docserver.p12");
        Path trustStore = folder.resolve("truststore");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.deleteIfExists(keyStore);
            keytool("-genkeypair", "-alias", "docserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=s3.docserver.example", "-ext", "SAN=dns:s3.docserver.example,dns:s2.docserver.example",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            Path certificate = folder.resolve("docserver.crt");
            keytool("-exportcert", "-alias", "docserver", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                    "-file", certificate.toString());
            Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), trustStore,
                    StandardCopyOption.REPLACE_EXISTING);
            trustStore.toFile().setWritable(true, true);
            keytool("-importcert", "-noprompt", "-alias", "docserver", "-file", certificate.toString(),
                    "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", arguments));
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // the app's URLs double some slashes (and "//x" would parse as a host)
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceAll(":.*", "").toLowerCase().replaceAll("[^a-z0-9.-]", "_");
            Path hostFolder = folder.resolve(host);
            String method = exchange.getRequestMethod();
            boolean secure = exchange instanceof HttpsExchange;
            if (secure && method.equals("POST") && (path.equals("/convert/app.php") || path.equals("/convert/app-win.php"))) {
                convert(exchange, hostFolder);
            } else if (secure && method.equals("GET") && path.startsWith("/convert/p3r68-cdx67/")) {
                sendPdf(exchange, hostFolder, path.substring("/convert/p3r68-cdx67/".length()));
            } else if (method.equals("POST") && path.equals("/ocr")) {
                ocr(exchange, hostFolder.resolve("ocr"));
            } else if (method.equals("GET") && path.startsWith("/ocr/")) {
                sendPdf(exchange, hostFolder.resolve("ocr"), path.substring("/ocr/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void convert(HttpExchange exchange, Path hostFolder) throws Exception {
        Map<String, Part> parts = readMultipart(exchange);
        Part document = parts.get("localfile");
        Part randomName = parts.get("randomname");
        String name = randomName == null ? "" : new String(randomName.data, StandardCharsets.UTF_8).trim();
        if (document == null || !NAME.matcher(name).matches()) {
            send(exchange, 400, "text/plain", "localfile and randomname are needed");
            return;
        }
        String type = typeOf(document);
        if (type == null) {
            send(exchange, 415, "text/plain", "unknown document type");
            return;
        }
        Path work = Files.createTempDirectory("docserver");
        try {
            Path input = work.resolve(name + "." + type);
            Files.write(input, document.data);
            Path pdf = work.resolve(name + ".pdf");
            if (type.equals("pdf")) {
                pdf = input;
            } else {
                synchronized (CONVERTER_LOCK) {
                    run(work, "soffice", "-env:UserInstallation=" + folder.resolve("libreoffice-profile").toUri(),
                            "--headless", "--convert-to", "pdf", "--outdir", work.toString(), input.toString());
                }
            }
            if (!Files.exists(pdf)) {
                send(exchange, 422, "text/plain", "conversion failed");
                return;
            }
            Files.createDirectories(hostFolder);
            Files.move(pdf, hostFolder.resolve(name + ".pdf"), StandardCopyOption.REPLACE_EXISTING);
            send(exchange, 200, "text/plain", "OK");
        } finally {
            deleteAll(work.toFile());
        }
    }

    private static void ocr(HttpExchange exchange, Path ocrFolder) throws Exception {
        Part image = readMultipart(exchange).get("image");
        if (image == null || image.data.length == 0) {
            send(exchange, 400, "text/html", "<html><body><p>No image was sent.</p></body></html>");
            return;
        }
        Files.createDirectories(ocrFolder);
        String id = UUID.randomUUID().toString().replace("-", "");
        Path work = Files.createTempDirectory("docserver");
        try {
            Path input = work.resolve("image");
            Files.write(input, image.data);
            run(work, "tesseract", input.toString(), work.resolve(id).toString(), "-l", "eng", "pdf");
            Path pdf = work.resolve(id + ".pdf");
            if (!Files.exists(pdf)) {
                send(exchange, 422, "text/html", "<html><body><p>The image could not be read.</p></body></html>");
                return;
            }
            Files.move(pdf, ocrFolder.resolve(id + ".pdf"));
            send(exchange, 200, "text/html", "<html><body><p>Text recognised.</p>"
                    + "<p><a href=\"/ocr/" + id + ".pdf\">Download the searchable PDF</a></p></body></html>");
        } finally {
            deleteAll(work.toFile());
        }
    }

    private static void sendPdf(HttpExchange exchange, Path pdfFolder, String fileName) throws IOException {
        Path pdf = pdfFolder.resolve(fileName);
        if (!fileName.endsWith(".pdf") || !NAME.matcher(fileName.substring(0, fileName.length() - 4)).matches()
                || !Files.isRegularFile(pdf)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(pdf);
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The file ending LibreOffice takes the document as, from its content first, else its name. */
    static String typeOf(Part document) throws IOException {
        byte[] d = document.data;
        String head = new String(d, 0, Math.min(d.length, 512), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) return "pdf";
        if (head.startsWith("{\\rtf")) return "rtf";
        if (head.startsWith("\u00d0\u00cf\u0011\u00e0")) return "doc"; // OLE2: LibreOffice tells Word, Excel and PowerPoint apart
        if (head.startsWith("PK")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(d))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (name.equals("mimetype")) {
                        String mime = new String(zip.readAllBytes(), StandardCharsets.US_ASCII);
                        if (mime.endsWith("opendocument.text")) return "odt";
                        if (mime.endsWith("opendocument.spreadsheet")) return "ods";
                        if (mime.endsWith("opendocument.presentation")) return "odp";
                    }
                    if (name.startsWith("word/")) return "docx";
                    if (name.startsWith("xl/")) return "xlsx";
                    if (name.startsWith("ppt/")) return "pptx";
                }
            }
        }
        if (head.trim().toLowerCase().matches("(?s)(<!doctype html|<html).*")) return "html";
        String ending = document.fileName == null ? "" : document.fileName.replaceAll("^.*\\.", "").toLowerCase();
        if (ending.matches("docx?|xlsx?|pptx?|od[tsp]|rtf|txt|csv|html?")) return ending;
        try {
            StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(d));
            return head.indexOf('\0') < 0 ? "txt" : null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static void run(Path work, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(work.resolve("log.txt").toFile()).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    static class Part {
        String fileName;
        byte[] data;
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, Part> readMultipart(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                part.fileName = fileName.find() ? fileName.group(1) : null;
                int dataEnd = next - 2; // the CRLF before the delimiter
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
                parts.put(name.group(1), part);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
