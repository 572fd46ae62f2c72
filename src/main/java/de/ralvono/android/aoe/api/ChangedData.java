/*
 * Records a changed object's type and remote id with its client id.
 */
package de.ralvono.android.aoe.api;

public class ChangedData {
	public String type;
	public long remoteId;
	public long clientId;

	public boolean isTypeAndRemoteId(String type, Object remoteId) {
		// The Long argument is unboxed and compared numerically with the stored remote id.
		return this.type.equals(type) && ((Long) remoteId == this.remoteId);
	}
}
