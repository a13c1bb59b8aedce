package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils 2's HttpHandler (xUtils 2 is not served by any registry): the handle of a
 * running request. cancel() stops the transfer and any callback not yet delivered; it is
 * harmless after the end and when called again.
 */
public abstract class HttpHandler<T> {

    public abstract void cancel();
}
