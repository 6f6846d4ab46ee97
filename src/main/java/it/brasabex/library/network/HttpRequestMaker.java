/*
 * Sends HTTP requests through HttpURLConnection and turns each reply into an HttpResponse, a token
 * string, or a true/false result for a file download. Most public entry points check whether the
 * endpoint text contains "https" and hand off to a private Ssl or NoSsl variant. Apart from the
 * connection type, the variants repeat the same steps: set headers, write an optional body, read
 * the status, then read the body. The only shared state is one lazily built instance holding an
 * optional LogDebug, through which each step is logged. Network and parsing failures inside the
 * request methods are caught and come back as status 500, an empty string or false.
 */
package it.brasabex.library.network;

import it.brasabex.utilslibrary.interfaces.LogDebug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The one field is the logger, so no request state carries over from one call to the next.
 */
public class HttpRequestMaker {

    /**
     * Built by the first getInstance call and returned unchanged by every later call.
     */
    private static HttpRequestMaker httpRequestMakerInstance = null;

    /**
     * May be null, in which case writeLog and trustEveryone write nothing.
     */
    private final LogDebug logger;

    /**
     * Same as getInstance(null); if an instance already exists it keeps whatever logger it was
     * first built with.
     */
    public static HttpRequestMaker getInstance() {
        return getInstance(null);
    }

    /**
     * Only the first call's logger is kept. For example, getInstance() followed by
     * getInstance(someLogger) returns the instance built without a logger, so logging stays off.
     */
    public static HttpRequestMaker getInstance(final LogDebug logger) {
        if (httpRequestMakerInstance == null) {
            httpRequestMakerInstance = new HttpRequestMaker(logger);
        }
        return httpRequestMakerInstance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private HttpRequestMaker(final LogDebug logger) {
        this.logger = logger;
    }

    /**
     * Tags every message with the label "Http Request"; without a logger the text is dropped.
     */
    private void writeLog(final String text) {
        if (logger != null) {
            logger.write("Http Request", text);
        }
    }

    /**
     * The choice rests on a substring match anywhere in the endpoint, not only on its scheme. The
     * GET goes out with no body and only the default JSON headers.
     */
    public HttpResponse makeGetRequest(final String endPoint) {
        if (endPoint.contains("https"))
            return makeRequestSsl(endPoint, "GET", null, null);
        else
            return makeRequestNoSsl(endPoint, "GET", null, null);
    }

    /**
     * Takes any method name HttpURLConnection accepts, an optional JSON body and optional extra
     * headers; body and headers may each be null.
     */
    public HttpResponse makeRequest(final String endPoint, final String method, final JSONObject body, HashMap<String, String> headers) {
        if (endPoint.contains("https"))
            return makeRequestSsl(endPoint, method, body, headers);
        else
            return makeRequestNoSsl(endPoint, method, body, headers);
    }

    /**
     * Same as makeGetRequest(endPoint) but adds the given headers, which can replace the default
     * Content-Type and Accept.
     */
    public HttpResponse makeGetRequest(final String endPoint, HashMap<String, String> headers) {
        if (endPoint.contains("https"))
            return makeRequestSsl(endPoint, "GET", null, headers);
        else
            return makeRequestNoSsl(endPoint, "GET", null, headers);
    }

    /**
     * Logs, sets the method and the JSON defaults, copies the caller headers, writes the body if
     * there is one, then reads status and body. The reply text becomes a JSONObject; if the
     * request itself fails, the result is status 500 with the exception text instead.
     */
    private HttpResponse makeRequestNoSsl(final String endPoint, final String method, final JSONObject body, HashMap<String, String> headers) {
        String text;
        HttpResponse httpResponse;

        JSONObject response = null;
        HttpURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : " + method);

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod(method);
            // The defaults are set first so that a caller header with the same name, applied below
            // through setRequestProperty, replaces them.
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            // A null or empty map adds nothing; each entry overwrites any earlier value for that
            // header name.
            if (headers != null && !headers.isEmpty()) {
                Collection<String> list = headers.keySet();
                for (String h : list) {
                    urlConnection.setRequestProperty(h, headers.get(h));
                }
            }

            // Output is turned on only when there is a body to send.
            urlConnection.setDoOutput(body != null);

            if (body != null) {
                writeLog("Body Request : " + body);
                // getOutputStream connects, so every header must already be set by this point.
                OutputStream out = urlConnection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }

            // The first getResponseCode call sends the request and waits for the reply; later
            // calls in this method reuse the stored status.
            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Only 200, 201 and 202 are read from the input stream; every other status, 204
                // included, is read from the error stream.
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } else {
                    // getErrorStream returns null when the server sent no error body; building the
                    // reader then throws, and the catch below leaves response null.
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                }

                // readLine strips line breaks, so a body of "a" newline "b" is joined into "ab".
                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }

                try {
                    // A body that parses as a JSON object is used as it is.
                    response = new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                    response = null;
                    // Fallback for bodies that are not a JSON object: plain text such as OK
                    // becomes {"result": "OK"}, and an array such as [1,2] becomes {"result":
                    // [1,2]}. If the wrapped text still fails to parse, for example text
                    // containing a double quote, the exception reaches the outer catch and
                    // response stays null.
                    if (!stringBuilder.toString().startsWith("{") && !stringBuilder.toString().startsWith("["))
                        response = new JSONObject("{\"" + "result" + "\": \"" + stringBuilder + "\"}");
                    else
                        response = new JSONObject("{\"" + "result" + "\": " + stringBuilder + "}");
                }
            } catch (Exception ignored) {
                // an unreadable or unparsable body leaves the response content empty
            }
            // The real status is passed even when response is null, so callers have to check both.
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), response);
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            // Any failure outside the body parsing, such as a malformed URL, a failed connection
            // cast or a refused connection, is reported as status 500 with the exception message.
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    /**
     * Same steps and result rules as makeRequestNoSsl, but on an HttpsURLConnection. The cast
     * below throws for a non-HTTPS URL, and the outer catch turns that into status 500.
     */
    private HttpResponse makeRequestSsl(final String endPoint, final String method, final JSONObject body, HashMap<String, String> headers) {
        String text;
        HttpResponse httpResponse;

        JSONObject response = null;
        HttpsURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : " + method);

            trustEveryone();

            urlConnection = (HttpsURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headers != null && !headers.isEmpty()) {
                Collection<String> list = headers.keySet();
                for (String h : list) {
                    urlConnection.setRequestProperty(h, headers.get(h));
                }
            }

            urlConnection.setDoOutput(body != null);

            if (body != null) {
                writeLog("Body Request : " + body);
                OutputStream out = urlConnection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Same success set as the plain variant: 200, 201 and 202 use the input stream,
                // all else the error stream.
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                }

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }

                try {
                    response = new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                    response = null;
                    // Same wrapping fallback as the plain variant: text becomes a quoted "result"
                    // value, and an array is embedded as is.
                    if (!stringBuilder.toString().startsWith("{") && !stringBuilder.toString().startsWith("["))
                        response = new JSONObject("{\"" + "result" + "\": \"" + stringBuilder + "\"}");
                    else
                        response = new JSONObject("{\"" + "result" + "\": " + stringBuilder + "}");
                }
            } catch (Exception ignored) {
                // an unreadable or unparsable body leaves the response content empty
            }
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), response);
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    /**
     * Returns the reply body as a plain string rather than an HttpResponse, dispatching on the
     * same substring test.
     */
    public String makeGetTokenRequest(final String endPoint) {
        if (endPoint.contains("https"))
            return makeGetTokenRequestSsl(endPoint);
        else
            return makeGetTokenRequestNoSsl(endPoint);
    }

    /**
     * Returns the body with every double quote removed; a body of "abc123" in quotes gives abc123.
     * Any status outside 200 to 202, or any exception, gives an empty string, so a failed call and
     * an empty body look the same to the caller.
     */
    private String makeGetTokenRequestNoSsl(final String endPoint) {
        HttpURLConnection urlConnection = null;
        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : GET");

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            // No body is ever sent on this path.
            urlConnection.setDoOutput(false);

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder;
            String text;
            // Other statuses skip the read and fall through to the empty-string return after the
            // finally block disconnects.
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                stringBuilder = new StringBuilder();
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
                // The finally block still disconnects after this return.
                return stringBuilder.toString().replace("\"", "");
            }
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return "";
    }

    /**
     * HTTPS counterpart of makeGetTokenRequestNoSsl, with the same quote stripping and
     * empty-string result on failure.
     */
    private String makeGetTokenRequestSsl(final String endPoint) {
        HttpsURLConnection urlConnection = null;
        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : GET");

            trustEveryone();

            urlConnection = (HttpsURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setDoOutput(false);

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder;
            String text;
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                stringBuilder = new StringBuilder();
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
                return stringBuilder.toString().replace("\"", "");
            }
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return "";
    }

    /**
     * Called before every request but changes no connection or TLS setting. It only writes a log
     * line, and only when a logger is set and reports debug mode, so certificate and host name
     * checks stay at the platform defaults.
     */
    private void trustEveryone() {
        if (this.logger != null && this.logger.isDebug()) {
            writeLog("TLS - platform default certificate and host name validation");
        }
    }

    /**
     * Always sends a POST with an XML content type, and keeps the reply as raw text instead of
     * parsing it.
     */
    public HttpResponse makeXMLRequest(final String endPoint, final String xmlBody, final Map<String, String> headers) {
        if (endPoint.contains("https"))
            return makeXMLRequestSsl(endPoint, xmlBody, headers);
        else
            return makeXMLRequestNoSsl(endPoint, xmlBody, headers);
    }

    /**
     * Keeps the connection as HttpURLConnection, which an https URL still satisfies because the
     * platform's HTTPS connection is a subclass of it. The steps therefore match
     * makeXMLRequestNoSsl apart from the log label.
     */
    private HttpResponse makeXMLRequestSsl(final String endPoint, final String xmlBody, final Map<String, String> headers) {
        String text;
        HttpResponse httpResponse;
        HttpURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : POST");

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "text/xml");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            // Output is on even when xmlBody is null; the POST then goes out with no body.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            if (xmlBody != null) {
                writeLog("Xml Body - " + xmlBody);
                // Writes the full UTF-8 byte array, and flushes before closing so all of it
                // reaches the connection.
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                byte[] b = xmlBody.getBytes(StandardCharsets.UTF_8);
                outputStream.write(b, 0, b.length);
                outputStream.flush();
                outputStream.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            // Unlike the JSON methods, error replies are never read: a status outside 200 to 202
            // gives empty text together with the real status.
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
            }
            writeLog("Response : " + stringBuilder);

            // The third argument is the fixed text "OK", whatever the status.
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), stringBuilder.toString(), "OK");
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    /**
     * Same as makeXMLRequestSsl: POST, XML headers, optional body, and a raw-text reply read only
     * for 200 to 202.
     */
    private HttpResponse makeXMLRequestNoSsl(final String endPoint, final String xmlBody, final Map<String, String> headers) {
        String text;
        HttpResponse httpResponse;
        HttpURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : POST");

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "text/xml");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            if (xmlBody != null) {
                writeLog("Body Request : " + xmlBody);
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                byte[] b = xmlBody.getBytes(StandardCharsets.UTF_8);
                outputStream.write(b, 0, b.length);
                outputStream.flush();
                outputStream.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202) {
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }
            }
            writeLog("Response : " + stringBuilder);

            httpResponse = new HttpResponse(urlConnection.getResponseCode(), stringBuilder.toString(), "OK");
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    /**
     * Sends a POST with a JSON object, dispatching on the same "https" substring test as the other
     * entry points.
     */
    public HttpResponse makeJPostRequest(final String endPoint, final JSONObject jsonObject, final Map<String, String> headers) {
        if (endPoint.contains("https"))
            return makeJPostRequestSsl(endPoint, jsonObject, headers);
        else
            return makeJPostRequestNoSsl(endPoint, jsonObject, headers);
    }

    /**
     * Unlike makeRequestNoSsl, output is on even when jsonObject is null, and the reply is logged
     * once parsed. Status handling and the JSON wrapping fallback are the same.
     */
    private HttpResponse makeJPostRequestNoSsl(final String endPoint, final JSONObject jsonObject, final Map<String, String> headers) {
        String text;
        HttpResponse httpResponse;

        JSONObject response = null;
        HttpURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : POST");

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            // Accepts any Map; null skips this step, and entries overwrite the JSON defaults when
            // they share a name.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            if (jsonObject != null) {
                writeLog("Body Request : " + jsonObject);
                // The bytes go out exactly as produced by the object's toString in UTF-8; flush
                // precedes close.
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                byte[] b = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                outputStream.write(b, 0, b.length);
                outputStream.flush();
                outputStream.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202)
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }

                // A JSON object body is taken directly; other text falls into the "result"
                // wrapping below.
                try {
                    response = new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                    response = null;
                    if (!stringBuilder.toString().startsWith("{") && !stringBuilder.toString().startsWith("["))
                        response = new JSONObject("{\"" + "result" + "\": \"" + stringBuilder + "\"}");
                    else
                        response = new JSONObject("{\"" + "result" + "\": " + stringBuilder + "}");
                }
            } catch (Exception ignored) {
                // an unreadable or unparsable body leaves the response content empty
            }

            // Logged only when parsing or the fallback produced an object.
            if (response != null) {
                writeLog("Response : " + response);
            }
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), response);
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    /**
     * HTTPS counterpart of makeJPostRequestNoSsl; a non-HTTPS URL fails the cast below and becomes
     * status 500.
     */
    private HttpResponse makeJPostRequestSsl(final String endPoint, final JSONObject jsonObject, final Map<String, String> headers) {
        String text;
        HttpResponse httpResponse;

        JSONObject response = null;
        HttpsURLConnection urlConnection = null;

        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : POST");

            trustEveryone();

            urlConnection = (HttpsURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            if (jsonObject != null) {
                writeLog("Body Request : " + jsonObject);
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                byte[] b = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                outputStream.write(b, 0, b.length);
                outputStream.flush();
                outputStream.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            BufferedReader bufferedReader;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201 || urlConnection.getResponseCode() == 202)
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                while ((text = bufferedReader.readLine()) != null) {
                    stringBuilder.append(text);
                }

                // Same parse-then-wrap sequence as the plain variant; a failure of the wrapped
                // text too leaves response null.
                try {
                    response = new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                    response = null;
                    if (!stringBuilder.toString().startsWith("{") && !stringBuilder.toString().startsWith("["))
                        response = new JSONObject("{\"" + "result" + "\": \"" + stringBuilder + "\"}");
                    else
                        response = new JSONObject("{\"" + "result" + "\": " + stringBuilder + "}");
                }
            } catch (Exception ignored) {
                // an unreadable or unparsable body leaves the response content empty
            }

            if (response != null) {
                writeLog("Response : " + response);
            }
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), response);
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            httpResponse = new HttpResponse(500, "Exception " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return httpResponse;
    }

    public boolean makeSSLDownloadFileToDir(final String endPoint, final String path, final String fileName) {
        return makeDownloadSSLFileToDir(endPoint.replaceAll("http://", "https://"), path, fileName);
    }

    /**
     * Here saveFilePath is the full path of the target file, not a directory. The reply bytes are
     * saved only for 200 or 201; any other status returns false and leaves the file alone.
     */
    public boolean makeDownloadPostFileToDir(final String endPoint, final String saveFilePath, final JSONObject jsonObject, final Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            writeLog("ENDPOINT : " + endPoint);
            writeLog("METHOD : POST");

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setDoOutput(true);

            if (jsonObject != null) {
                writeLog("Body Request : " + jsonObject);
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                byte[] b = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                outputStream.write(b, 0, b.length);
                outputStream.flush();
                outputStream.close();
            }

            writeLog("STATUS - " + urlConnection.getResponseCode());
            writeLog("MSG - " + urlConnection.getResponseMessage());

            // 202 is not accepted here, unlike the JSON methods.
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201) {
                int bytesRead;
                // Each round writes only bytesRead bytes, so a final partial read of, say, 1000
                // bytes writes exactly 1000.
                byte[] buffer = new byte[4096];
                File file = new File(saveFilePath);
                // The old file is removed first; opening the stream with append set to false would
                // truncate it anyway.
                if (file.exists())
                    file.delete();
                // Resources close in reverse order, input stream first and file second.
                try (FileOutputStream outputStream = new FileOutputStream(file, false);
                     InputStream inputStream = urlConnection.getInputStream()) {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                // Parent directories are never created, so a missing one makes FileOutputStream
                // throw and the method returns false instead.
                return true;
            }
        } catch (Exception e) {
            // Includes the full stack trace in the log, unlike the other methods.
            writeLog("Exception - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    /**
     * saveFilePath is a directory and fileName the file inside it; the GET carries no extra
     * headers.
     */
    private boolean makeDownloadSSLFileToDir(final String endPoint, final String saveFilePath, final String fileName) {
        HttpsURLConnection urlConnection = null;
        try {
            writeLog("DOWNLOAD FILE : " + endPoint);

            trustEveryone();

            urlConnection = (HttpsURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("GET");

            final File directory = new File(saveFilePath);
            // mkdir creates only the last directory level; if a parent is missing, the file cannot
            // be opened and the method returns false.
            if (!directory.exists()) {
                directory.mkdir();
            }

            final File file = new File(directory, fileName);

            int bytesRead;
            byte[] buffer = new byte[4096];

            // The response is opened before the file is replaced. An error status makes
            // getInputStream throw, which leaves an existing file untouched while the method
            // returns false.
            try (InputStream inputStream = urlConnection.getInputStream()) {
                if (file.exists()) {
                    file.delete();
                }

                try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }
            // Reached only after the whole body has been copied without an exception.
            return true;
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    /**
     * Sends a plain GET with no https test or rewrite and copies the reply into
     * saveFilePath/fileName. The status is never checked, so an error reply shows up as an
     * exception from getInputStream and a false result.
     */
    public boolean makeDownloadFileToDir(final String endPoint, final String saveFilePath, final String fileName) {
        HttpURLConnection urlConnection = null;

        try {
            writeLog("DOWNLOAD FILE : " + endPoint);

            trustEveryone();

            urlConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            // The explicit connect sends the request before any file work starts.
            urlConnection.connect();

            // Adds a trailing separator when missing, so "downloads" becomes "downloads/" where
            // the separator is a slash.
            String filePath = saveFilePath;
            if (!saveFilePath.endsWith(File.separator))
                filePath += File.separator;

            final File directory = new File(filePath);
            if (!directory.exists()) {
                // Only the last directory level is created, as in makeDownloadSSLFileToDir.
                directory.mkdir();
            }

            final File file = new File(directory, fileName);

            // Creates an empty file up front, so a download that then fails can leave an empty
            // file behind while the method returns false.
            if (!file.exists()) {
                file.createNewFile();
            }

            int bytesRead;
            byte[] buffer = new byte[4096];

            // The input stream opens before the file stream, so an error status throws before an
            // existing file is truncated.
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            writeLog("Exception - " + e.getMessage());
            // Returns false from inside the catch; the finally block still disconnects.
            return false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Reached only when the connection, the directory work and the full copy all finished
        // without an exception.
        return true;
    }
}
