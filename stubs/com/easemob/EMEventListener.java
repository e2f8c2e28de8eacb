// Stand-in for the EaseMob chat SDK 2.x (com.easemob): receives chat events on the main thread.
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
