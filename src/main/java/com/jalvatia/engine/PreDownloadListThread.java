/*
 * Answers a client's request for ready pre-downloaded ads. It loads every PreDownloadData, keeps
 * those that are downloaded, whose file exists and that are not installed, and sends them as
 * predown_list in a message with what 101.
 */
package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.db.PreDownloadStore;
import com.jalvatia.util.Logger;

import java.util.ArrayList;
import java.util.List;

class PreDownloadListThread extends Thread {

	final JalvaTiaService service;
	ArrayList<PreDownloadData> preDownloadList = new ArrayList<PreDownloadData>();
	Messenger replyMessenger;
	PreDownloadListThread(JalvaTiaService service, Messenger replyMessenger){
		super();
		this.service = service;
		this.replyMessenger = replyMessenger;
	}
	
    @Override
    public void run() {

		PreDownloadStore store = new PreDownloadStore();
		Message reply = Message.obtain(null,
				101);
		Bundle extra = new Bundle();
	
		List<PreDownloadData> list = store.loadAll();
		// When loadAll returns null, no reply is sent, so the client waits with nothing to
		// receive.
		if (list != null) {
			
			
			for (PreDownloadData preDown : list) {
				// All three checks must pass; an installed app or a missing file leaves the entry
				// out even if it was downloaded.
				if (preDown.isDownloaded() && preDown.isFileExists() && !preDown.isInstalled()) {
					preDownloadList.add(preDown);
				}
			}
		
			
		
			extra.putParcelableArrayList("predown_list", preDownloadList);
		
        	
			reply.setData(extra);
			try {
				replyMessenger.send(reply);
			} catch (RemoteException e) {
				Logger.error("CoCoAdSDK-JalvaTiaService", "Remote app died, we can do nothing.");
			}
		}
    }
}
