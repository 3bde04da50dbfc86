/*
 * Requests a passkey from a SOAP web service on a background thread and hands the response body to
 * a ResponseParser. onStart spawns the thread. requestPasskey builds a SOAP envelope with a
 * timestamp-based transaction ID, posts it through buildRequest, and posts either the parsed value
 * as a success Result or a failure Result. The client's connection manager is shut down in a
 * finally block, so it happens on every return. onCancel does nothing, so a started request runs
 * to completion.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

import melnevex.lib.FileUtils;

public class PasskeyRequest<E> extends RequestTask<E> {

    String baseUrl = "http://ws1-carrierbill.ais.co.th/";
    String passkeyMethod = "generatePasskey";
    String passkey = "";
    /**
     * Built from baseUrl when the fields initialize, so assigning baseUrl later does not change
     * the endpoint.
     */
    String endpointUrl = baseUrl + "directcharging/gssoweb";

    /**
     * Turns the response body string into the result value; a null return counts as failure.
     */
    ResponseParser<E> parser;

    public PasskeyRequest(ResponseParser<E> parser) {
        super();
        this.parser = parser;
    }

    @Override
    protected void onStart(Handler handler) {

        // The blocking HTTP call runs on its own thread; the handler argument is not used.
        new Thread(){
            @Override
            public void run() {
                requestPasskey();
            }
        }.start();

    }

    @Override
    protected void onCancel() {

    }



    private void requestPasskey() {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {

        Date now = new Date(System.currentTimeMillis());
        String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(now);

        // The ID is the 14-character yyyyMMddHHmmss timestamp followed by four zeros, 18
        // characters in all. Two requests within the same second share an ID.
        String transId = formattedDate + "0000";

        String rawReq = "";
        rawReq += "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.sso.gsso/\">";
        rawReq += "<soapenv:Header/>";
        rawReq += "<soapenv:Body>";
        rawReq += "<ws:generatePasskey>";
        // msisdn, orderName and orderRef are sent as empty elements.
        rawReq += "<msisdn></msisdn>";
        rawReq += "<transactionID>" + transId + "</transactionID>";
        rawReq += "<service>DirectCharging</service>";
        rawReq += "<orderName></orderName>";
        rawReq += "<orderRef></orderRef>";
        rawReq += "</ws:generatePasskey>";
        rawReq += "</soapenv:Body>";
        rawReq += "</soapenv:Envelope>";

        byte[] data = rawReq.getBytes();
        HttpPost httppost = buildRequest(rawReq);

        HttpResponse response = null;
        // A protocol or IO error leaves response null, which leads to the failure result below.
        try {
            response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean success = false;
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            HttpEntity entity = response.getEntity();
            try {
                InputStream stream = entity.getContent();
                byte[] resp = FileUtils.readBytes(stream);
                stream.close();
                String json = new String(resp, "UTF-8");
                E parsedData = parser.parse(json);

                // A null parse result falls through to the failure result.
                if (parsedData != null) {
                    Result<E> result = new Result<E>(parsedData, "Success.", true);
                    postResult(result);
                    // Returning skips the failure post; the finally block still shuts the
                    // connection manager down.
                    return;
                }
            } catch (IOException ex) {
            }
        }
        // success is still false here, so every path reaching this line posts a failed Result with
        // a null value.
        Result<E> result = new Result<E>(null, "Please check you network.", success);
        postResult(result);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private HttpPost buildRequest(final String param) {

        HttpPost httppost = new HttpPost(endpointUrl);

        // An empty SOAPAction header is sent.
        httppost.setHeader("SOAPAction", "");

        StringEntity se = null;
        try {
            // The envelope is encoded as UTF-8 and labelled text/xml. If creating the entity
            // fails, se stays null and the post goes out with a null entity.
            se = new StringEntity(param, HTTP.UTF_8);

            se.setContentEncoding("UTF-8");
            se.setContentType("text/xml; charset=utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httppost.setEntity(se);
        return httppost;
    }
}
