/*
 * Ties a SaveGameDialog to the WiGameClient callbacks, keeping the dialog it serves.
 */
package com.wiyun.game;

class SaveGameDialogClient implements WiGameClient {
	final SaveGameDialog dialog;

	SaveGameDialogClient(SaveGameDialog dialog) {
		this.dialog = dialog;
	}
}
