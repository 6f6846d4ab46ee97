/*
 * Line-based JSON exchange with the server named in an ActivationObject. connect opens a TCP
 * socket to that address at the fixed port, with a 5-second connect timeout. sendToServer writes
 * one JSON line and parses one line back. disconnect closes the socket. connect must be called
 * before sendToServer.
 */
package it.brasabex.mobipos_order.socketconnection;

import android.content.Context;

import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
    private final ActivationObject ao;
    private Socket socket;
    
    public SocketConnection(ActivationObject ao) {
        this.ao = ao;
    }
    
    public void connect() throws IOException {
        socket = new Socket();
        // The 5000 ms limit applies only to connecting; no read timeout is set, so readLine waits
        // until a line or end of stream arrives.
        socket.connect(new InetSocketAddress(ao.getServerAddress(), Parameters.SERVER_PORT), 5000);
    }
    
    public JSONObject sendToServer(Context mContext, JSONObject request) throws IOException, JSONException {
        JSONObject response;
        PrintWriter out;
        BufferedReader in;
        // Autoflush makes println send the request right away, before the blocking read.
        out = new PrintWriter(socket.getOutputStream(), true);
        out.println(request.toString());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String inputLine = in.readLine();
        MainLogger.getInstance(mContext).writeLog("RESPONSE : " + inputLine);
        response = new JSONObject(inputLine);
        // Closing a socket's stream closes the socket too, so each connect supports one
        // sendToServer.
        out.close();
        in.close();
        return response;
    }
    
    public void disconnect() {
        try {
            // isConnected stays true once connected, even after close. Close errors are only
            // logged, and only in debug mode.
            if (socket != null && socket.isConnected()) socket.close();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }
}
