/*
 * Analytics request holding an event name and its parameter map, which is stored as the same
 * reference the caller passed in.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import java.util.Map;

public class PostAnalyticRequest {

    final String event;
    final Map<String, Object> parameters;

    public PostAnalyticRequest(String event, Map<String, Object> parameters) {
        this.event = event;
        this.parameters = parameters;
    }
}
