/*
 * Lets callers reach the craft order modal a screen hosts.
 */
package com.welvano.client.screen;

public interface CraftModalHost {
    CraftOrderModal fabricate$getModal();
}
