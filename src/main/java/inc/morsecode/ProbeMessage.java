package inc.morsecode;

/**
 * One section of the probe's messages: the severity, text and the like of an alarm.
 */
public class ProbeMessage extends NDS {

	public ProbeMessage(NDS section) {
		super(section, true);
	}

}
