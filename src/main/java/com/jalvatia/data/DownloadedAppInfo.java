/*
 * Carries one downloaded app's file name and ad info from the service to its clients as a
 * Parcelable. The private Parcel constructor reads the two strings in the order writeToParcel
 * writes them, and CREATOR is what Android uses to rebuild an instance on the receiving side.
 */
package com.jalvatia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A downloaded app, as the service lists it to its clients (message 3).
 */
public class DownloadedAppInfo implements Parcelable {

	private String fileName;
	private String adInfo;

	public DownloadedAppInfo() {
	}

	private DownloadedAppInfo(Parcel in) {
		fileName = in.readString();
		adInfo = in.readString();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAdInfo() {
		return adInfo;
	}

	public void setAdInfo(String adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order, fileName then adInfo, must match the Parcel constructor above; if only one
		// side were swapped, each value would land in the other field.
		dest.writeString(fileName);
		dest.writeString(adInfo);
	}

	public static final Parcelable.Creator<DownloadedAppInfo> CREATOR = new Parcelable.Creator<DownloadedAppInfo>() {
		@Override
		public DownloadedAppInfo createFromParcel(Parcel in) {
			return new DownloadedAppInfo(in);
		}

		@Override
		public DownloadedAppInfo[] newArray(int size) {
			return new DownloadedAppInfo[size];
		}
	};
}
