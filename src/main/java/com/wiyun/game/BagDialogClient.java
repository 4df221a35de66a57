/*
 * Holds the MyBagDialog it was created for, as a WiGameClient.
 */
package com.wiyun.game;

class BagDialogClient implements WiGameClient {
    final MyBagDialog dialog;

    BagDialogClient(MyBagDialog dialog) {
        this.dialog = dialog;
    }
}
