// Stand-in for DemoHXSDKHelper of the EaseMob UI demo (com.easemob.chatuidemo): the app's chat
// helper, made once by ATPApplication and set up by onInit(Context).
package com.easemob.chatuidemo;

import com.easemob.applib.controller.HXNotifier;
import com.easemob.applib.controller.HXSDKHelper;

public class DemoHXSDKHelper extends HXSDKHelper {

	public DemoHXSDKHelper() {
		super();
	}

	@Override
	protected HXNotifier createNotifier() {
		return new HXNotifier();
	}
}
