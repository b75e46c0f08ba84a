/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.exception;

import java.io.Serializable;

/** Error code with a message pattern (String.format style). */
public class ErrorCode implements Serializable {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
