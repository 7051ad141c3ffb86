/*
 * Reads an action payload into a record. job_id and action must be non-empty strings, args may be
 * absent and then reads as null, and a missing expires_at reads as 0. Every shape problem,
 * including a missing id, is reported as a ProtocolException with code BAD_PAYLOAD.
 */
package net.brareria.plugin.protocol;

import net.brareria.plugin.util.Json;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * An {@code action} payload: {@code {"job_id", "action", "args"?, "expires_at"?}}.
 *
 * @param expiresAt unix seconds; 0 means it never expires
 */
public record ActionRequest(String jobId, String action, JsonObject args, long expiresAt) {

    public static ActionRequest parse(JsonObject payload) throws ProtocolException {
        try {
            String jobId = Json.string(payload, "job_id");
            String action = Json.string(payload, "action");
            if (jobId == null || jobId.isEmpty() || action == null || action.isEmpty()) {
                throw new ProtocolException("BAD_PAYLOAD", "action needs job_id and action");
            }
            // An expires_at of 1.5 or a string fails Json.number and is caught below.
            return new ActionRequest(jobId, action, Json.object(payload, "args"), Json.number(payload, "expires_at", 0));
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", "action: " + e.getMessage());
        }
    }
}
