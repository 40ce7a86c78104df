package cn.evranex.adsdk;

/**
 * Intervals of the background request shared by all apps that embed the SDK, in milliseconds.
 */
final class AdConstants {
	/** 调试用：所有间隔缩短为10秒 */
	static final boolean fastRetry = false;

	/** AdTimer tick; the shared claim is refreshed at most once per tick. */
	static final long unitMillis = 30000L;

	/** Another package's claim older than this is stale and may be taken over. */
	static final long fetchInterval = 3 * unitMillis;

	/** Time between two background requests. */
	static final long requestInterval = 30 * 60000L;

	/** Key of the last background request's time in the shared file. */
	static final String requestTag = "LReqT";

	/**
	 * Holds constants only. fetchInterval is 90000 ms (three ticks), and requestInterval is
	 * 1800000 ms (30 minutes).
	 */
	private AdConstants() {
	}
}
