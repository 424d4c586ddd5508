package com.torbedor.iReader.service;

import java.io.Serializable;

/**
 * One notice waiting in the NotificationQueue under its action; notices travel in intents under
 * NotificationConstants.INTENT_NOTICE_ITEM.
 */
public class NotificationItem implements Serializable {
}
