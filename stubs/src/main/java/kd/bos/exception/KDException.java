/*
 * Stand-in for the platform, not the platform: an error of the platform.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : String.format(errorCode.getMessage(), args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? String.valueOf(cause) : String.format(errorCode.getMessage(), args), cause);
    }
}
