/*
 * Holds one pre-download row as loadAll builds it and carries it to clients as a Parcelable. The
 * file and install checks run live on each call: isFileExists looks at the file system and
 * isInstalled asks the PackageManager given to the constructor. A parcelled copy has no
 * PackageManager, so in a client isInstalled always returns false.
 */
package com.jalvatia.engine;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A pre-downloaded ad, as the service lists it to its clients (message 6).
 */
public class PreDownloadData implements Parcelable {

	private final String adInfo;
	private final int adType;
	private final String appInfo;
	private final boolean downloaded;
	private final String filePath;
	private final String pkgName;
	/** The service's own, so not parcelled: a copy in a client knows of no installed app. */
	private final PackageManager packageManager;

	public PreDownloadData(PackageManager packageManager, String adInfo, int adType, String appInfo,
			boolean downloaded, String filePath, String pkgName) {
		this.packageManager = packageManager;
		this.adInfo = adInfo;
		this.adType = adType;
		this.appInfo = appInfo;
		this.downloaded = downloaded;
		this.filePath = filePath;
		this.pkgName = pkgName;
	}

	private PreDownloadData(Parcel in) {
		// Reads the fields in writeToParcel's order, turns the int 1 or 0 back into the boolean,
		// and leaves packageManager null.
		this(null, in.readString(), in.readInt(), in.readString(), in.readInt() == 1, in.readString(),
				in.readString());
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isFileExists() {
		// False when no download record was joined, since filePath is then null.
		return filePath != null && new File(filePath).exists();
	}

	public boolean isInstalled() {
		// Also false when pkgName is null, as happens when the record's file was not a readable
		// APK.
		return packageManager != null && JalvaTiaService.isPackageInstalled(packageManager, pkgName);
	}

	public String getAdInfo() {
		return adInfo;
	}

	public int getAdType() {
		return adType;
	}

	public String getAppInfo() {
		return appInfo;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getPkgName() {
		return pkgName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(adInfo);
		dest.writeInt(adType);
		dest.writeString(appInfo);
		dest.writeInt(downloaded ? 1 : 0);
		dest.writeString(filePath);
		dest.writeString(pkgName);
	}

	public static final Parcelable.Creator<PreDownloadData> CREATOR = new Parcelable.Creator<PreDownloadData>() {
		@Override
		public PreDownloadData createFromParcel(Parcel in) {
			return new PreDownloadData(in);
		}

		@Override
		public PreDownloadData[] newArray(int size) {
			return new PreDownloadData[size];
		}
	};
}
