/*
 * Callback that receives the raw reply text when CustomAsyncTask sees a non-"0" status.
 */
package net.garredor.emergencypro.util;

public interface OnPostExecuteListener {
	public void onPostExecute(String result);
}
