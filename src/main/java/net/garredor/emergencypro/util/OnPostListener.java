/*
 * Callback contract that hands a single result string to doOnPost.
 */
package net.garredor.emergencypro.util;

public interface OnPostListener {
	public void doOnPost(String result);
}
