package com.mivorio.dev241078.app571636;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents built from equal
 * intents are not merged into one.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
