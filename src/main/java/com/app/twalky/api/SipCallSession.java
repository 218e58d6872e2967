package com.app.twalky.api;

/** One call kept by the SIP service. */
public class SipCallSession {
	private final boolean active;

	public SipCallSession(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
