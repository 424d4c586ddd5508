/*
 * Loads the ad strategy for each of the seven ADConst position IDs, at most once, guarded by the
 * static isInitAdStrategy flag.
 */
package com.torbedor.iReader.module.idriver.ad;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

public class AdUtil {

    public static boolean isInitAdStrategy;

    public AdUtil() {
    }

    /**
     * The no-argument form builds the AdProxy and reads the current user name, then delegates. The
     * early check skips that work once the flag is set.
     */
    public static void initAdStrategy() {
        if (!isInitAdStrategy) {
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            String userName = Account.getInstance().getUserName();
            initAdStrategy(adProxy, userName);
        }
    }

    public static void initAdStrategy(AdProxy adProxy, String userName) {
        if (adProxy != null) {
            if (!isInitAdStrategy) {
                // The flag is set before the loads and only when adProxy is non-null, so a null
                // proxy leaves later calls free to retry. Nothing here resets the flag, so a
                // change of user does not reload the strategies.
                isInitAdStrategy = true;
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_SCREEN);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_READEND);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_BOOK_DETAIL_CIRCLE);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_PAGES);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_CHAPTEREND);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_CLASS);
                adProxy.loadAdStrategy(userName, ADConst.POSITION_ID_TIPS);
            }
        }
    }
}
