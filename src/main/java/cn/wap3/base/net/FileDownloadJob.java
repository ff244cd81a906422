/*
 * State shared by the code that starts a download, its AsyncRemoteFileDownloader thread and its
 * FileDownloadMonitorThread: the transfer writes positions, sizes and flags while the monitor and
 * callers read them, hence volatile. With no equals or hashCode, jobs act as map keys by identity.
 */
package cn.wap3.base.net;

import android.app.Notification;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One file to download into path + fileName, and how far its transfer has come. Jobs are told
 * apart by identity.
 */
public class FileDownloadJob {

	private URL url;
	private String path;
	private String fileName;
	private String fileTitle;
	private int adId;
	private int notificationId;
	private Notification notification;
	private volatile int status;
	/**
	 * Byte offset the next transfer resumes from; the downloader sets it together with
	 * downloadedSize after each buffer.
	 */
	private volatile int curPos;
	private volatile int downloadedSize;
	private volatile int totalSize;
	/**
	 * Where the latest transfer began: the resume offset after a 206, or 0 after a 200.
	 */
	private volatile int startPos;
	private volatile int endPos;
	/**
	 * Set by cancel or by a failed transfer; the downloader and the monitor both stop on it, and
	 * it stays set until setCanceled(false).
	 */
	private volatile boolean canceled;
	/**
	 * True once the whole file has arrived; the monitor then sends its final message.
	 */
	private volatile boolean finishedInProcess;

	/** The transfer and the monitor that currently serve this job; older ones stop. */
	volatile Object worker;
	volatile Object monitor;

	public URL getUrl() {
		return url;
	}

	/**
	 * Parses at once, wrapping a malformed address in IllegalArgumentException, so bad input fails
	 * here and not in the transfer.
	 */
	public void setFileUrl(String fileUrl) {
		try {
			this.url = new URL(fileUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(fileUrl, e);
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	/**
	 * Joins path and name with no separator, so path must end with a slash: /tmp/ and demo.apk
	 * give /tmp/demo.apk.
	 */
	public File getFile() {
		return new File(path + fileName);
	}

	/** Creates the folder that the file goes into. */
	public void initFile() {
		new File(path).mkdirs();
	}

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCurPos() {
		return curPos;
	}

	public void setCurPos(int curPos) {
		this.curPos = curPos;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isFinishedInProcess() {
		return finishedInProcess;
	}

	public void setFinishedInProcess(boolean finishedInProcess) {
		this.finishedInProcess = finishedInProcess;
	}
}
