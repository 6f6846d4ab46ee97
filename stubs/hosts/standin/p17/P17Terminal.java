// Stand-in for a card terminal speaking "Protocollo 17" over TCP (Ingenico style), as the app's EletronicProtocol talks to it.
package standin.p17;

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
 * A protocol 17 terminal on a loopback address. A frame is STX, terminal id (8), '0', command, data, ETX
 * and LRC (0x7F xor every char from STX to ETX); a good frame is answered ACK ETX LRC, a bad one NAK.
 * Commands: 'E' (receipt sent to the cash register: data "1" on, "0" off) and 'P' (payment: register id (8),
 * "00000", amount in cents (8), ...). After a payment's ACK the terminal sends the outcome frame ('E'),
 * waits for the register's ACK and, when the receipt is on and the card was approved, sends the receipt
 * in frames, the last ending in ESC, each acknowledged by the register.
 */
public class P17Terminal {
    private static final char STX = 2, ETX = 3, ACK = 6, NAK = 0x15, ESC = 0x1B;
    /** What the next card presented does: true approves, false is declined. */
    public volatile boolean approve = true;
    /** The payments asked for, "register cents receipt" (receipt: true or false). */
    public final List<String> payments = Collections.synchronizedList(new ArrayList<>());
    private final String terminalId;
    private ServerSocket server;
    private int stan;

    /** terminalId: the 8-digit id the terminal answers to. */
    public P17Terminal(String terminalId) {
        this.terminalId = terminalId;
    }

    /** Listens on host and port (0: a free one). */
    public void start(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    serve(server.accept());
                } catch (IOException e) {
                    // closed by stop(), or the register went away
                }
            }
        }, "p17-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    private void serve(Socket s) throws IOException {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            boolean receipt = false;
            String f;
            while ((f = readFrame(in)) != null) {
                if (f.charAt(0) == ACK)
                    continue;
                if (f.length() < 13 || f.charAt(0) != STX || !f.startsWith(terminalId + "0", 1) || lrc(f.substring(0, f.length() - 1)) != f.charAt(f.length() - 1)) {
                    out.write(frame(String.valueOf(NAK)));
                    continue;
                }
                char cmd = f.charAt(10);
                String data = f.substring(11, f.length() - 2);
                if (cmd == 'E') {
                    receipt = data.equals("1");
                    out.write(frame(String.valueOf(ACK)));
                } else if (cmd == 'P' && data.length() >= 21 && data.substring(13, 21).matches("\\d{8}")) {
                    out.write(frame(String.valueOf(ACK)));
                    pay(in, out, data.substring(0, 8), Long.parseLong(data.substring(13, 21)), receipt);
                } else
                    out.write(frame(String.valueOf(NAK)));
            }
        }
    }

    private void pay(InputStream in, OutputStream out, String register, long cents, boolean receipt) throws IOException {
        payments.add(register + " " + cents + " " + receipt);
        boolean ok = approve;
        String number = String.format("%06d", ++stan), auth = String.format("%06d", (cents * 7919 + stan) % 1000000);
        String when = new SimpleDateFormat("DDDHHmm", Locale.ITALY).format(new Date());
        // esito, PAN or refusal text, card kind, authorisation, date (day of year + hhmm), card type, acquirer, STAN, operation number
        String outcome = ok ? "00" + pad("************1234", 19) + "ICC" + auth + when
                : "01" + pad("TRANSAZIONE NEGATA", 24) + pad("", 11);
        out.write(frame(STX + terminalId + "0E" + outcome + "2" + pad("00000000001", 11) + number + number + ETX));
        String ack = readFrame(in);
        if (!ok || !receipt || ack == null || ack.charAt(0) != ACK)
            return;
        String amount = String.format(Locale.ITALY, "%.2f", cents / 100.0);
        String[] parts = {center("STAND-IN POS") + pad("TERMINALE " + terminalId, 24) + pad("CASSA " + register, 24),
                pad("ACQUISTO", 12) + String.format("%12s", amount) + pad("AUT. " + auth, 24) + pad("STAN " + number, 24)
                        + center("TRANSAZIONE ESEGUITA") + ESC};
        for (String part : parts) {
            out.write(frame(STX + terminalId + "0S" + part + ETX));
            ack = readFrame(in);
            if (ack == null || ack.charAt(0) != ACK)
                return;
        }
    }

    /** The chars up to ETX and the LRC after it; null when the register closed the connection. */
    private static String readFrame(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (c == ETX) {
                int l = in.read();
                return l == -1 ? null : sb.append((char) l).toString();
            }
        }
        return null;
    }

    /** body up to and with ETX (a lone ACK or NAK gets its ETX added), then its LRC. */
    private static byte[] frame(String body) {
        if (body.length() == 1)
            body += ETX;
        return (body + lrc(body)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static char lrc(String s) {
        char l = 0x7F;
        for (int i = 0; i < s.length(); i++)
            l ^= s.charAt(i);
        return l;
    }

    private static String pad(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    private static String center(String s) {
        return pad(" ".repeat((24 - s.length()) / 2) + s, 24);
    }
}
