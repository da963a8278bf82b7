package util.kits;

public class DateKit {

	/**
	 * A duration as text, like "1h 5m 3s"; leading units that are zero are left out.
	 */
	public static String formatToTime(long millis) {
		long seconds = millis / 1000;
		return (seconds >= 86400 ? seconds / 86400 + "d " : "")
				+ (seconds >= 3600 ? seconds / 3600 % 24 + "h " : "")
				+ (seconds >= 60 ? seconds / 60 % 60 + "m " : "")
				+ seconds % 60 + "s";
	}

}
