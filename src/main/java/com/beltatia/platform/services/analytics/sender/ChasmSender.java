/*
 * Uploads a batch of analytics data as one gzip-compressed HTTP request and reports the result as
 * an AnalyticsRequestInfo holding byte count, success flag, upload time and status code. send
 * compresses the text, then request opens the connection, writes the body and classifies the
 * response, with getUrl choosing the endpoint from the environment given at construction. Local
 * failures are reported with negative codes from parseFailedRequestStatusCode, so callers can tell
 * them apart from HTTP statuses.
 */
package com.beltatia.platform.services.analytics.sender;

import android.util.Log;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.Environment;
import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.analytics.zip.GZip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

public class ChasmSender implements EventSender {
  private static final String ANALYTICS_URL = "https://analytics.example/api/v2/applications/%s/uploads";
  private static final String ANALYTICS_STAG_URL = "https://analytics-stag.example/api/v2/applications/%s/uploads";
  /**
   * Only used in the TEST environment; setTestUrl replaces it, and it must keep one %s for the API
   * key.
   */
  private String analyticsTestUrl = "http://localhost:50000/api/v2/applications/%s/uploads";
  private final String apiKey;
  private final Environment environment;

  public ChasmSender(String apiKey, Environment environment) {
    this.apiKey = apiKey;
    this.environment = environment;
  }

  @Override
  public AnalyticsRequestInfo send(String clientSessionId, String data) {
    if (Constants.IS_LOGGABLE) {
      Log.v("Topaz", String.format("Upload body before compression is: %s", data));
    }

    byte[] bytesOut = data.getBytes(StandardCharsets.UTF_8);
    GZip gze = new GZip();
    byte[] payload = gze.zip(bytesOut);

    // A null or empty result stops before any connection is opened and reports zero bytes with
    // code -1.
    if(payload == null || payload.length == 0)
      return new AnalyticsRequestInfo(0, false, 0.0, parseFailedRequestStatusCode(FailedRequestStatusCode.EMPTY_BODY));

    return this.request(clientSessionId, payload);
  }

  private AnalyticsRequestInfo request(String clientSessionId, byte[] compressed) {
    String urlStr = this.getUrl();
    if (Constants.IS_LOGGABLE) {
      Log.d("Topaz", "Upload: " + urlStr);
    }

    HttpURLConnection conn = null;
    OutputStream out = null;
    long uploadTime = 0;

    AnalyticsRequestInfo result;
    try {
      conn = TopazClient.getHttpURLConnection(urlStr);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-gzip");
      conn.setRequestProperty("Content-Encoding", "gzip");
      // Upload time is sent in whole seconds, rounded: 1,234,567 ms becomes 1234.567 and then
      // 1235.
      conn.setRequestProperty("x-upload-time", Long.toString(Math.round(System.currentTimeMillis() / 1000.0)));
      conn.setRequestProperty("x-install-id", clientSessionId);
      conn.setRequestProperty("x-app-id", this.apiKey);
      conn.setRequestProperty("x-client-version", "1.47.1-alpha-gm.2");
      // Fixed-length mode streams the body with the exact compressed size as its length instead of
      // buffering it.
      conn.setFixedLengthStreamingMode(compressed.length);

      long start = System.currentTimeMillis();
      try {
        out = conn.getOutputStream();
        out.write(compressed);
      } finally {
        if (out != null) {
          out.flush();
          out.close();
          // uploadTime covers opening the stream, writing, flushing and closing; if the stream was
          // never obtained it stays 0.
          uploadTime = System.currentTimeMillis() - start;
        }
      }

      int responseCode = conn.getResponseCode();
      Logger.log(ChasmSender.class, "Upload complete with status %d", responseCode);
      // Only 5xx statuses count as failures; any other code, including 4xx, is reported as a
      // successful upload.
      if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && responseCode <= 599) {
        return new AnalyticsRequestInfo(compressed.length, false, uploadTime, responseCode);
      }

      result = new AnalyticsRequestInfo(compressed.length, true, uploadTime, responseCode);
    } catch (MalformedURLException e) {
      Logger.warn(ChasmSender.class, "Upload failed: MalformedURLException", e);
      return new AnalyticsRequestInfo(compressed.length, false, uploadTime, parseFailedRequestStatusCode(FailedRequestStatusCode.MALFORMED_URL));
    } catch (IOException exception) {
      Logger.warn(ChasmSender.class, "Upload failed: IOException", exception);
      return new AnalyticsRequestInfo(compressed.length, false, uploadTime, parseFailedRequestStatusCode(FailedRequestStatusCode.IO_EXCEPTION));
    } finally {
      // Runs on every path, including the early returns inside the try, so the connection is
      // always disconnected.
      if (conn != null) {
        conn.disconnect();
      }
    }
    return result;
  }

  private String getUrl() {
    if (this.environment == Environment.TEST) {
      return String.format(this.analyticsTestUrl, this.apiKey);
    } else if(this.environment == Environment.PRODUCTION) {
        return String.format(ANALYTICS_URL, this.apiKey);
    } else {
        return String.format(ANALYTICS_STAG_URL, this.apiKey);
    }
  }

  public void setTestUrl(String testUrl) {
    this.analyticsTestUrl = testUrl;
  }

  enum FailedRequestStatusCode { EMPTY_BODY, MALFORMED_URL, IO_EXCEPTION }

  /**
   * Maps each local failure to a distinct negative code: empty body -1, malformed URL -2, I/O
   * error -3.
   */
  int parseFailedRequestStatusCode(FailedRequestStatusCode failedRequestStatusCode) {
    switch(failedRequestStatusCode) {
      case EMPTY_BODY:
        return -1;
      case MALFORMED_URL:
        return -2;
      case IO_EXCEPTION:
        return -3;
      default:
        return -1000;
    }
  }
}
