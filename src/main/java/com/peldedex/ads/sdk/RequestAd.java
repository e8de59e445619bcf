/*
 * Form-encodes name-value pairs, POSTs them with connect and read timeouts, and returns the whole
 * response body as text. One charset constant encodes the fields, labels the Content-Type and
 * decodes the reply.
 */
package com.peldedex.ads.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends an ad request to the ad server
 */
final class RequestAd {

    /**
     * Private so the class is used only through its static method.
     */
    private RequestAd() {
    }

    /**
     * POSTs the pairs form-encoded to the ad server and returns the answer's body
     */
    static String sendRequest(List<NameValuePair> pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (form.length() > 0) form.append('&');
            // Names and values are percent-encoded and '&' goes only between pairs, so an empty
            // list sends an empty body.
            form.append(URLEncoder.encode(pair.getName(), Const.ENCODING)).append('=').append(URLEncoder.encode(pair.getValue(), Const.ENCODING));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(Const.REQUEST_ENDPOINT).openConnection();
        try {
            con.setConnectTimeout(Const.CONNECTION_TIMEOUT);
            con.setReadTimeout(Const.SOCKET_TIMEOUT);
            // Enabling output makes HttpURLConnection send this request as a POST.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", Const.REQUEST_MIME + "; charset=" + Const.ENCODING);
            OutputStream out = con.getOutputStream();
            out.write(form.toString().getBytes(Const.ENCODING));
            out.close();
            // Reading the response finishes the request; an HTTP error status makes this throw
            // IOException, which reaches the caller.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
            in.close();
            return body.toString(Const.ENCODING);
        } finally {
            // Runs whether the exchange succeeds or throws.
            con.disconnect();
        }
    }
}
