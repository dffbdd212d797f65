package com.norveren.business.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool shared by requests, image downloads, uploads and other background work.
 */
public class AbThreadFactory {

    private static final ExecutorService mExecutorService = Executors.newFixedThreadPool(5);

    public static ExecutorService getExecutorService() {
        return mExecutorService;
    }
}
