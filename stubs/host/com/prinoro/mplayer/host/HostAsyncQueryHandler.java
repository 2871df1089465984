/*
 * Part of the host stand-in: Robolectric's own AsyncQueryHandler shadow runs each query at once
 * on the calling thread. This shadow lets Android's code run instead: queries on a worker thread,
 * results back on the handler's looper.
 */
package com.prinoro.mplayer.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

@Implements(AsyncQueryHandler.class)
public class HostAsyncQueryHandler {
}
