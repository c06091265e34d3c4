/*
 * Answers a client's request for downloaded apps from a worker thread. It reads every download
 * record, keeps each file name and adInfo, and sends them back as app_list in a message with what
 * 100 through the client's Messenger.
 */
package com.jalvatia.engine;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.db.DownloadRecordStore;
import com.jalvatia.db.PreDownloadStore;
import com.jalvatia.util.Logger;

import java.util.ArrayList;

class DownloadedAppsThread extends Thread {

	final JalvaTiaService service;
	ArrayList<DownloadedAppInfo> downloadedApps = new ArrayList<DownloadedAppInfo>();
	Messenger replyMessenger;
	DownloadedAppsThread(JalvaTiaService service, Messenger replyMessenger){
		super();
		this.service = service;
		this.replyMessenger = replyMessenger;
	}
	
    @Override
    public void run() {

		DownloadRecordStore store = new DownloadRecordStore();
		Message reply = Message.obtain(null,
				100);
		Bundle extra = new Bundle();
	
		Cursor cur = store.queryAll();
		if (cur != null) {
			try {
				// With no rows, the bundle goes out without app_list, so the client gets an empty
				// reply rather than an empty list.
				if (cur.getCount() != 0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						
						DownloadedAppInfo app = new DownloadedAppInfo();
						app.setFileName(cur.getString(cur.getColumnIndexOrThrow("file_name")));
						String adInfo = cur.getString(cur
								.getColumnIndexOrThrow("adInfo"));
						// Pre-downloaded ads are listed only once they are valid
						if (adInfo != null && adInfo.indexOf("&pred=1") > -1) {
						
							PreDownloadStore predownStore = new PreDownloadStore();
							if (!predownStore.isValid(adInfo)) {
								// The skipped row must still advance the cursor, or the loop would
								// read the same row forever.
								cur.moveToNext();
								continue;
							}
						}
						app.setAdInfo(adInfo);
						downloadedApps.add(app);
						cur.moveToNext();
					}
				
					extra.putParcelableArrayList("app_list", downloadedApps);
				}
			}catch(Throwable e){
				if (cur != null) {
					cur.close();
				}
				throw e;
			}
        	
        }
		
		if (cur != null) {
			cur.close();
		}
		reply.setData(extra);
		try {
			// A null cursor still sends a reply, with an empty bundle.
			replyMessenger.send(reply);
		} catch (RemoteException e) {
			Logger.error("CoCoAdSDK-JalvaTiaService", "Remote app died, we can do nothing.");
		}
    }
}
