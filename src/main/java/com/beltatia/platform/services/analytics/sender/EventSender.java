/*
 * Contract for uploading a session's serialized data and reporting the request outcome.
 */
package com.beltatia.platform.services.analytics.sender;

import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo;

public interface EventSender {

  AnalyticsRequestInfo send(String clientSessionId, String data);
}
