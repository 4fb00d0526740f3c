/*
 * Holds one downloadable subject's fields and derives its directory key and local archive path
 * from the download link. getKey is recomputed on each call, so setting a new downlink changes
 * getKey, getLocalRoute and toString together.
 */
package com.zl.ksassist.activity.subject;

/**
 * 一个可下载的题库科目，也是全应用的"当前科目"（由 MainApplication 保存和恢复）。
 * key 与本地路径都由下载地址推出，规则与 DownloadLogic.download 相同：
 * 地址中的 install_ 换成 installnew_ 后，取 "installnew_" 之后、末尾 ".zip" 之前的部分为 key，
 * 题库文件在 files/zhukao/&lt;key&gt;/MedicalDB.zip（解压后为同目录的 MedicalDB.db）。
 */
public class Subject extends SubParent {
	private static final String PREFIX = "installnew_";

	private String id;
	private String ver;
	private String dir1;
	private String dir2;
	private String downlink;
	private boolean isNewDb;
	/** 报名人数（列表中显示，可为空） */
	public String register;
	/** 题量（列表中显示，可为空） */
	public String quantity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getDir1() {
		return dir1;
	}

	public void setDir1(String dir1) {
		this.dir1 = dir1;
	}

	public String getDir2() {
		return dir2;
	}

	public void setDir2(String dir2) {
		this.dir2 = dir2;
	}

	/** 服务器上的题库地址（.../install_&lt;KEY&gt;.zip） */
	public String getDownlink() {
		return downlink;
	}

	public void setDownlink(String downlink) {
		this.downlink = downlink;
	}

	public boolean getIsNewDb() {
		return isNewDb;
	}

	public void setIsNewDb(boolean isNewDb) {
		this.isNewDb = isNewDb;
	}

	/**
	 * 科目在 files/zhukao 下的目录名；地址中没有 install_/installnew_（科目未上线）
	 * 或含 ".." 段时为 ""。
	 */
	public String getKey() {
		if (downlink == null) {
			return "";
		}
		// install_ is turned into installnew_ so both link forms share one prefix search;
		// installnew_ has no install_ inside it, so it stays unchanged.
		String link = downlink.replace("install_", PREFIX);
		int index = link.indexOf(PREFIX);
		// At least one character must sit between the prefix and the last four characters, which
		// are dropped unchecked as the extension. For example, ".../install_ABC.zip" yields "ABC",
		// while ".../install_.zip" yields "".
		if (index == -1 || index + PREFIX.length() >= link.length() - 4) {
			return "";
		}
		String key = link.substring(index + PREFIX.length(), link.length() - 4);
		// Splits on both slash kinds, so a key such as a/../b, which would step out of its parent
		// when joined to a path, is refused.
		for (String part : key.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return "";
			}
		}
		return key;
	}

	/** 本地题库压缩包路径 "&lt;key&gt;/MedicalDB.zip"（相对 files/zhukao）；未上线时为 "" */
	public String getLocalRoute() {
		String key = getKey();
		return key.isEmpty() ? "" : key + "/MedicalDB.zip";
	}

	@Override
	public String toString() {
		return "Subject{id=" + id + ", name=" + getName() + ", ver=" + ver
				+ ", downlink=" + downlink + ", key=" + getKey() + ", isNewDb=" + isNewDb + "}";
	}
}
