// Stand-in for the vivo push SDK (com.vivo.push), not the SDK itself.
package com.vivo.push;

/**
 * Hears how a push action such as turnOnPush ended: PushClient.STATE_SUCCESS or a failure state.
 */
public interface IPushActionListener {

    void onStateChanged(int state);
}
