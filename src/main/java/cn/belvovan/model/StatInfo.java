/*
 * Immutable triple of ints that SuggestManager writes, in this order, into the type, from and adId
 * query parameters of a statistics request.
 */
package cn.belvovan.model;

/**
 * One statistic for the ad server: what happened (type), where the ad came from, and the ad.
 */
public class StatInfo {

	private final int type;

	private final int from;

	private final int adId;

	public StatInfo(int type, int from, int adId) {
		this.type = type;
		this.from = from;
		this.adId = adId;
	}

	public int getType() {
		return type;
	}

	public int getFrom() {
		return from;
	}

	public int getAdId() {
		return adId;
	}
}
