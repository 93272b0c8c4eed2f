package com.Calranor.JustDanceSocial;

/**
 * Receives the string messages that the social UI sends on its message channel.
 */
public interface IBasicMessageChannelDelegate {
    void onSocialMessage(String message);
}
