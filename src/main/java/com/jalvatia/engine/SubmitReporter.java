package com.jalvatia.engine;

/**
 * Submits a client's report (message 2): its url, with the sub_type added.
 */
class SubmitReporter {

	void submit(String url, String subType) {
		Downloader.get(url + (url.indexOf('?') > -1 ? "&" : "?") + "sub_type=" + Downloader.encode(subType));
	}
}
