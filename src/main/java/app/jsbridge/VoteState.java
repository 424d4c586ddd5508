/*
 * Holds one process-wide static flag, initially false, settable anywhere.
 */
package app.jsbridge;

public class VoteState {
	public static boolean hasVoteAction =false;
}
