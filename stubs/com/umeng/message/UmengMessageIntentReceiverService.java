// Stand-in for the Umeng push SDK's message receiver service (no push service here): it does nothing.
package com.umeng.message;

public class UmengMessageIntentReceiverService extends UmengIntentService {
}
