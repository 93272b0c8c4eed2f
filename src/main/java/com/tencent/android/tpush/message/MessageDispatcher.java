package com.tencent.android.tpush.message;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.common.BroadcastAgent;
import com.tencent.android.tpush.logging.TLogger;
import com.tencent.android.tpush.service.PushService;

import java.util.List;

/**
 * Hands the messages that the push service holds on to the app, one in-app broadcast each.
 */
public class MessageDispatcher {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.tpns.action.PUSH_MESSAGE";
    public static final String EXTRA_CONTENT = "content";

    private final Context appContext;

    private MessageDispatcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The messages live in the push service, so a dispatcher holds nothing but the app's context.
     */
    public static MessageDispatcher getInstance(Context context) {
        return new MessageDispatcher(context);
    }

    /**
     * Hands on every held message and takes it out of the service. Its only caller passes false;
     * with keep set, the messages also stay held in the service.
     */
    public void dispatch(boolean keep) {
        List<String> messages = PushService.heldMessages(!keep);
        for (String message : messages) {
            BroadcastAgent.sendBroadcast(appContext, new Intent(ACTION_PUSH_MESSAGE).putExtra(EXTRA_CONTENT, message));
        }
        if (!messages.isEmpty()) {
            TLogger.d("MessageDispatcher", "dispatched " + messages.size() + " messages");
        }
    }
}
