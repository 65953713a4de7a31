package yhgserver;

/**
 * A call the replacement server refuses: the reply becomes {"status":500,"msg":message}, and the
 * app shows the msg (CommonUtils.showErr).
 */
public class Refusal extends Exception {
	public Refusal(String msg) {
		super(msg);
	}
}
