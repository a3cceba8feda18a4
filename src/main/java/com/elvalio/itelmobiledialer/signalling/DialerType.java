/*
 * Seven dialer type constants, with no fields or methods of their own.
 */
package com.elvalio.itelmobiledialer.signalling;

public enum DialerType {
    EXPRESS_GOLD, EXPRESS_PLATINUM, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, TEST,
}
