/*
 * Mutable bean for one notification ad, filled field by field through setters; the ad database
 * stores and restores all nine fields, and DownloadManager pairs each download job with its
 * Suggest.
 */
package cn.belvovan.model;

/**
 * A notification ad.
 */
public class Suggest {

	private int id;
	private int type;
	private int from;
	private String iconUrl;
	private String title;
	private String description;
	private String goUrl;
	private String ticker;
	/**
	 * Key of the ad's notification in the notification manager, separate from id: the test helper
	 * sets it to id + 50, and the install test expects that notification gone once the app is
	 * installed.
	 */
	private int notificationId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGoUrl() {
		return goUrl;
	}

	public void setGoUrl(String goUrl) {
		this.goUrl = goUrl;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
}
