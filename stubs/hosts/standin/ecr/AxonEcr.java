// Stand-in for the Axon Micrelec fiscal ECR that the app prints on over TCP (printer/axon, library/printerlibrary/axon/socket).
package standin.ecr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An ECR on a loopback address: each packet is STX, a command, ETX; each reply is STX, two hex
 * digits of status, the reply fields separated by '/', ETX (ISO-8859-1). It keeps a running
 * receipt: "3/S/description/qty/unit price/vat/" sells a row, "5/payment code/amount/" pays it and
 * closes it once the total is paid; "a/" tells the device, "?/" its status and "q/6/" the data of
 * the last closed receipt (field 9 the Z number, 10 the operation number, 13 the serial, as
 * AxonPrinter reads them). A refused command leaves the receipt as it was.
 */
public class AxonEcr {
    private static final int STX = 0x02, ETX = 0x03;
    /** Error statuses, as AxonMicrelecReplyPacketData.getErrors names them. */
    public static final int MISSING_FIELDS = 1, WRONG_VAT = 9, WRONG_PAYMENT = 12, WRONG_AMOUNT = 24, UNSUPPORTED = 6, PAPER_END = 44,
            NO_OPEN_RECEIPT = 65;

    /** Every command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The receipts closed so far. */
    public final List<Receipt> receipts = Collections.synchronizedList(new ArrayList<>());
    /** The receipt being sold, or null. */
    public volatile Receipt open;
    /** Out of paper: the status check and every sale or payment are refused with PAPER_END. */
    public volatile boolean paperEnd;
    public final String serial;
    public volatile int zReport = 1;
    private int operazione;
    private final String host;
    private final int port;
    private ServerSocket server;

    /** One receipt: rows "description/qty/unit price/vat", its total, what was paid and its numbers. */
    public static class Receipt {
        public final List<String> rows = new ArrayList<>();
        public final List<String> payments = new ArrayList<>();
        public double totale, pagato;
        public int numero, zReport;
        public String data;
    }

    public AxonEcr(String host, int port, String serial) {
        this.host = host;
        this.port = port;
        this.serial = serial;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "ecr-standin");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "ecr-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder packet = null;
            for (int b; (b = in.read()) != -1; ) {
                if (b == STX) packet = new StringBuilder();
                else if (b == ETX && packet != null) {
                    String reply = answer(packet.toString());
                    out.write(STX);
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.write(ETX);
                    out.flush();
                    packet = null;
                } else if (packet != null) packet.append((char) b);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** Status (two hex digits) and reply fields for one command. */
    synchronized String answer(String command) {
        received.add(command);
        String[] f = command.split("/", -1);
        try {
            switch (f[0]) {
                case "a":
                    return "00a/110/1.10/" + serial + "/AXON/TN/";
                case "?":
                    return paperEnd ? status(PAPER_END) : "00?/" + (open == null ? 0 : 1) + "/0/";
                case "3":
                    return sell(f);
                case "5":
                    return pay(f);
                case "q":
                    if (!"6".equals(f[1])) return status(UNSUPPORTED);
                    Receipt r = receipts.isEmpty() ? null : receipts.get(receipts.size() - 1);
                    if (r == null) return status(NO_OPEN_RECEIPT);
                    return "00q/6/" + r.data + "/" + r.rows.size() + "/" + amount(r.totale) + "/" + amount(r.pagato) + "/"
                            + amount(r.pagato - r.totale) + "/" + r.payments.size() + "/" + r.zReport + "/" + r.numero + "/"
                            + amount(dayTotal()) + "/" + receipts.size() + "/" + serial + "/";
                default:
                    return status(UNSUPPORTED);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return status(MISSING_FIELDS);
        } catch (NumberFormatException e) {
            return status(WRONG_AMOUNT);
        }
    }

    private String sell(String[] f) {
        if (paperEnd) return status(PAPER_END);
        if (!"S".equals(f[1])) return status(UNSUPPORTED);
        double qty = Double.parseDouble(f[3]), price = Double.parseDouble(f[4]);
        int iva = Integer.parseInt(f[5]);
        if (qty <= 0 || price < 0) return status(WRONG_AMOUNT);
        if (iva < 1 || iva > 8) return status(WRONG_VAT);
        if (open == null) open = new Receipt();
        open.rows.add(f[2] + "/" + f[3] + "/" + f[4] + "/" + iva);
        open.totale = Math.round((open.totale + qty * price) * 100) / 100.0;
        return "003/" + amount(open.totale) + "/";
    }

    private String pay(String[] f) {
        if (paperEnd) return status(PAPER_END);
        int code = Integer.parseInt(f[1]);
        double importo = Double.parseDouble(f[2]);
        if (open == null) return status(NO_OPEN_RECEIPT);
        if (code < 1) return status(WRONG_PAYMENT);
        if (importo <= 0) return status(WRONG_AMOUNT);
        open.payments.add(code + "/" + f[2]);
        open.pagato = Math.round((open.pagato + importo) * 100) / 100.0;
        double resto = open.pagato - open.totale;
        if (resto >= 0) {
            open.numero = ++operazione;
            open.zReport = zReport;
            open.data = new SimpleDateFormat("ddMMyy/HHmm", Locale.ITALY).format(new Date());
            receipts.add(open);
            open = null;
        }
        return "005/" + amount(Math.abs(resto)) + "/" + (resto >= 0 ? 1 : 0) + "/";
    }

    private double dayTotal() {
        double t = 0;
        for (Receipt r : receipts)
            if (r.zReport == zReport) t += r.totale;
        return t;
    }

    private static String status(int code) {
        return String.format("%02X", code);
    }

    private static String amount(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
