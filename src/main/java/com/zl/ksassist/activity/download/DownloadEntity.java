/*
 * Holds one download's name, local and remote paths, its indicator key, and byte counts that the
 * transfer layer fills through publishProgress. getProgress and getTvProgress turn the counts into
 * a percentage and a "current/total" string with k or M units. A curSize of -1 marks failure and
 * blanks both.
 */
package com.zl.ksassist.activity.download;

import com.zl.ksassist.network.http.file.ProgressCallback;

import java.math.BigDecimal;

public class DownloadEntity implements ProgressCallback {
	private String name;
	private String localRoute;
	private String remoteRoute;
	/**
	 * Key matched against the indicator in DownloadLogic.callback; DownloadLogic sets it to the
	 * start time in ms.
	 */
	private String indicator;
	private long totalSize;
	private long curSize;
	private boolean success;
	
	public DownloadEntity(String name, String localRoute, String remoteRoute, String indicator) {
		this.name = name;
		this.localRoute = localRoute;
		this.remoteRoute = remoteRoute;
		this.indicator = indicator;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getIndicator() {
		return indicator;
	}
	
	public void setIndicator(String indicator) {
		this.indicator = indicator;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLocalRoute() {
		return localRoute;
	}
	
	public void setLocalRoute(String localRoute) {
		this.localRoute = localRoute;
	}
	
	public String getRemoteRoute() {
		return remoteRoute;
	}
	
	public void setRemoteRoute(String remoteRoute) {
		this.remoteRoute = remoteRoute;
	}

	public long getTotalSize() {
		return totalSize;
	}
	
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	
	public long getCurSize() {
		return curSize;
	}
	
	/**
	 * Returns 0 until the total is known or after failure; scaling both counts by the same factor
	 * keeps the ratio, e.g. 524288 of 1048576 bytes gives 512/1024, so 50.
	 */
	public int getProgress() {
		if (totalSize == 0)
			return 0;
		if (curSize == -1)
			return 0;

		double cs = curSize * 1.0 / 1024;
		double ts = totalSize * 1.0 / 1024;
		if (ts > 1024) {
			cs /= 1024;
			ts /= 1024;
		}

		return (int) (cs * 100 / ts);
	}

	public String getTvProgress() {
		if (totalSize == 0)
			return "";
		if (curSize == -1)
			return "";

		// Each value picks its unit on its own: 524288 bytes is 512.0k, and 2097152 bytes is 2048
		// KiB, over 1024, so 2.0M, giving "512.0k/2.0M".
		String curUnit = "k";
		double cs = curSize * 1.0 / 1024;
		if (cs > 1024) {
			cs /= 1024;
			curUnit = "M";
		}

		String totalUnit = "k";
		double ts = totalSize * 1.0 / 1024;
		if (ts > 1024) {
			ts /= 1024;
			totalUnit = "M";
		}

		return round2Decimals(cs) + curUnit + "/" + round2Decimals(ts) + totalUnit;
	}

	public double round2Decimals(double d) {
		// new BigDecimal(double) takes the exact binary value, then rounds half up to two places.
		BigDecimal b = new BigDecimal(d);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public void setCurSize(int curSize) {
		this.curSize = curSize;
	}

	@Override
	public void publishProgress(String indicator, long curSize, long totalSize) {
		this.curSize = curSize;
		this.totalSize = totalSize;
	}
}
