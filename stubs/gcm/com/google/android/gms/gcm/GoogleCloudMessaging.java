/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): register hands out a
 * token made on the device, one per sender id and app instance; no push is ever delivered. See
 * README.md, "Stand-ins".
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String instanceId = UUID.randomUUID().toString().replace("-", "");

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return "gcm:" + senderIds[0] + ":" + instanceId;
    }
}
