/*
 * Holds the outcome of one action and turns it into the action.result payload. Instances are made
 * only by ok, which has no message, and by fail, which has no observed data.
 */
package net.brareria.plugin.protocol;

import net.brareria.proxy.libs.gson.JsonObject;

/**
 * The answer to one action, sent as {@code action.result}.
 */
public final class ActionResult {
    private final String jobId;
    private final ResultCode code;
    private final String message;
    private final JsonObject observed;

    private ActionResult(String jobId, ResultCode code, String message, JsonObject observed) {
        this.jobId = jobId;
        this.code = code;
        this.message = message;
        this.observed = observed;
    }

    /** Done; {@code observed} (may be null) says what was seen. */
    public static ActionResult ok(String jobId, JsonObject observed) {
        return new ActionResult(jobId, ResultCode.OK, null, observed);
    }

    public static ActionResult fail(String jobId, ResultCode code, String message) {
        return new ActionResult(jobId, code, message, null);
    }

    public String jobId() {
        return jobId;
    }

    public ResultCode code() {
        return code;
    }

    /** {@code {"job_id", "code", "message"?, "observed"?}} */
    public JsonObject toPayload() {
        JsonObject o = new JsonObject();
        o.addProperty("job_id", jobId);
        // The code goes out as the enum constant's name, for example "PLAYER_NOT_FOUND".
        o.addProperty("code", code.name());
        // A null message or observed object is left out rather than written as JSON null. So an ok
        // result has only job_id and code, plus observed when it was given.
        if (message != null) o.addProperty("message", message);
        if (observed != null) o.add("observed", observed);
        return o;
    }
}
