package org.caltatia.hmcl.auth;

/** The sign-in server answered with something that is not the expected JSON. */
public class ServerResponseMalformedException extends AuthenticationException {
    public ServerResponseMalformedException(String message, Throwable cause) {
        super(message, cause);
    }
}
