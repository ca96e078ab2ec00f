package org.caltatia.hmcl.auth;

/** The sign-in server could not be reached or failed. */
public class ServerDisconnectException extends AuthenticationException {
    public ServerDisconnectException(String message) {
        super(message);
    }

    public ServerDisconnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
