/*
 * Row model for download records: each Column field maps to a table column, and id is the primary
 * key.
 */
package com.jalvatia.engine;

import com.jalvatia.db.Column;

public class DownloadRecord {
	@Column(primaryKey = true)
	public long id;
	@Column
	public long request_time;
	@Column
	public String url;
	@Column
	public long network_type;
	@Column
	public String file_name;
	@Column
	public String pkg_name;
	@Column
	public String file_path;
	@Column
	public long download_status;
	@Column
	public String adInfo;
	@Column
	public long total_size;
	@Column
	public String version;
}
