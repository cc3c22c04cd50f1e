// Stand-in for the myDATA REST API (AADE), written from the program's calls: a local HTTP server that
// checks the user and key headers, answers SendInvoices with a mark or the errors per invoice, and
// cancels the marks it issued. Run: java stubs/mydata/MyDataServer.java PORT USER KEY
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MyDataServer {
    /**
     * Marks live only in memory and count on from this value each run, so a mark issued before a
     * restart cannot be cancelled here, whereas the real myDATA service keeps the marks it has
     * issued.
     */
    static long lastMark = 400000000L;
    static final Set<String> issued = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> answer(x, args[1], args[2]));
        server.start();
        System.out.println("myDATA stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    static synchronized void answer(HttpExchange x, String user, String key) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
        int status = 200;
        String out;
        if (!user.equals(x.getRequestHeaders().getFirst("aade-user-id")) || !key.equals(x.getRequestHeaders().getFirst("ocp-apim-subscription-key"))) {
            status = 401;
            out = "Access denied: wrong aade-user-id or ocp-apim-subscription-key";
        } else if (path.equals("/SendInvoices")) {
            out = send(body);
        } else if (path.equals("/CancelInvoice") && query.startsWith("mark=")) {
            String mark = query.substring(5);
            out = issued.remove(mark) ? "<response><cancellationMark>" + ++lastMark + "</cancellationMark><statusCode>Success</statusCode></response>"
                    : error(1, "ValidationError", "mark " + mark + " was not issued or is already cancelled", 102);
        } else {
            status = 404;
            out = "Not found";
        }
        if (status == 200) out = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ResponseDoc>" + out + "</ResponseDoc>";
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** One response per invoice; the text is parsed as it came, so its encoding declaration does no harm. */
    static String send(String body) {
        NodeList invoices;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            invoices = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getElementsByTagNameNS("*", "invoice");
        } catch (Exception e) {
            return error(1, "XMLSyntaxError", "The XML is not well-formed: " + e.getMessage(), 101);
        }
        if (invoices.getLength() == 0) return error(1, "ValidationError", "The document holds no invoice element", 102);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < invoices.getLength(); i++) {
            String missing = "";
            // Only these four fields are checked, and in any namespace, whereas the real myDATA
            // service validates the whole submitted document against its XML schema and rejects
            // far more kinds of faulty invoice.
            for (String field : new String[] {"issuer/vatNumber", "invoiceHeader/series", "invoiceHeader/aa", "invoiceHeader/issueDate"})
                if (text((Element) invoices.item(i), field.split("/")).isEmpty()) missing += (missing.isEmpty() ? "" : ", ") + field;
            if (!missing.isEmpty()) {
                out.append(error(i + 1, "ValidationError", "Invoice " + (i + 1) + " lacks " + missing, 102));
            } else {
                issued.add(String.valueOf(++lastMark));
                out.append("<response><index>" + (i + 1) + "</index><invoiceMark>" + lastMark + "</invoiceMark><statusCode>Success</statusCode></response>");
            }
        }
        return out.toString();
    }

    static String text(Element element, String[] path) {
        for (String name : path) {
            NodeList children = element.getElementsByTagNameNS("*", name);
            if (children.getLength() == 0) return "";
            element = (Element) children.item(0);
        }
        return element.getTextContent().trim();
    }

    static String error(int index, String status, String message, int code) {
        message = message.replace("&", "&amp;").replace("<", "&lt;");
        return "<response><index>" + index + "</index><statusCode>" + status + "</statusCode><errors><error><message>" + message
                + "</message><code>" + code + "</code></error></errors></response>";
    }
}
