// The card-terminal, ECR and payment-service stand-ins that restaurant.json names, started together by the start command and the tests.
package standin.pos;

import static standin.pos.Restaurant.i;
import static standin.pos.Restaurant.s;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;

import standin.dojo.DojoServer;
import standin.ecr.AxonEcr;
import standin.fabrick.FabrickServer;
import standin.p17.P17Terminal;

/**
 * Each stand-in at the address its restaurant gives: the Protocollo 17 terminal at its ip and porta, Dojo at its terminal's
 * dojo_end_point, Fabrick at Settings.FABRICK_END_POINT (the app's setting of that name), the Axon ECR at Server.IpEcr on
 * port 9101 (the app's fixed ECR port), with Server.MatricolaEcr as its serial.
 */
public class StandIns {
    public final DojoServer dojo;
    public final P17Terminal p17;
    public final FabrickServer fabrick;
    public final AxonEcr ecr;
    private final String addresses;

    /** Starts them all; when one cannot bind, the ones started are stopped again. */
    public StandIns(Restaurant r) throws IOException {
        JsonObject d = terminal(r, 8), p = terminal(r, 3), bf = terminal(r, 7);
        URI dojoAt = URI.create(s(d, "dojo_end_point")), fabrickAt = URI.create(s(r.data.getAsJsonObject("Settings"), "FABRICK_END_POINT"));
        dojo = new DojoServer(s(d, "dojo_api_key"), s(d, "dojo_terminal_id"), "TID00001");
        p17 = new P17Terminal(s(p, "ingenico17_device"));
        fabrick = new FabrickServer(s(bf, "api_key"), s(bf, "auth_code"));
        ecr = new AxonEcr(s(r.server, "IpEcr"), 9101, s(r.server, "MatricolaEcr"));
        try {
            dojo.start(dojoAt.getHost(), dojoAt.getPort());
            p17.start(s(p, "ip"), i(p, "porta"));
            fabrick.start(fabrickAt.getHost(), fabrickAt.getPort());
            ecr.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        addresses = "Stand-ins: Dojo " + dojoAt + ", Protocollo 17 " + s(p, "ip") + ":" + i(p, "porta") + ", Fabrick " + fabrickAt
                + ", Axon ECR " + s(r.server, "IpEcr") + ":9101";
    }

    public void stop() {
        dojo.stop();
        try {
            p17.stop();
        } catch (IOException e) {
            // already closed
        }
        fabrick.stop();
        ecr.stop();
    }

    @Override
    public String toString() {
        return addresses;
    }

    /** The jspParm of the terminal of this model in ConfPosOrder, with the terminal's ip and porta. */
    private static JsonObject terminal(Restaurant r, int modello) {
        JsonObject t = r.find(r.data.getAsJsonArray("ConfPosOrder"), "modello", modello);
        if (t == null)
            throw new IllegalStateException("no terminal of model " + modello + " in restaurant.json");
        JsonObject p = t.getAsJsonObject("jspParm").deepCopy();
        p.add("ip", t.get("ip"));
        p.add("porta", t.get("porta"));
        return p;
    }
}
