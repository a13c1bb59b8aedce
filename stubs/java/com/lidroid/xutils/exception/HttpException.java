package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2's HttpException (xUtils 2 is not served by any registry): why a
 * download failed, an I/O error or an HTTP status that is not a success.
 */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
