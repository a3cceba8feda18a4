package com.elvalio.itelmobiledialer.signalling;

/**
 * What a signalling message that is waiting for an answer belongs to.
 */
public enum State {
    /**
     * An unanswered REGISTER leads to a provider lookup; an unanswered DISCONNECT does not.
     */
    REGISTER, DISCONNECT, INVITE_FT,
}
