/*
 * Extends Executor with delayed, periodic and option-flagged runs. Options are bit flags: event
 * bits sit in the top nibble and condition bits in bits 12 to 14, so both kinds can be ORed into
 * one int.
 */
package com.norsato.tern.util;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {

	int OPTION_NONE = 0x00000000; // 0

	int EVENT_NETWORK_AVAILABLE = 0x10000000; // 268435456
	int EVENT_NETWORK_IDLE = 0x20000000; // 536870912
	int EVENT_LOGINED = 0x40000000; // 1073741824

	int CONDITION_NETWORK_AVAILABLE = 0x1000; // 4096
	int CONDITION_NETWORK_IDLE = 0x2000; // 8192
	int CONDITION_LOGINED = 0x4000; // 16384

	void execute(Runnable task, int options, int delay);

	void execute(Runnable task, int options, int delay, int period);

	void execute(Runnable task, int options);

	/**
	 * Takes the same option bits as execute.
	 */
	boolean isReady(int options);

	boolean isBackground();
}
