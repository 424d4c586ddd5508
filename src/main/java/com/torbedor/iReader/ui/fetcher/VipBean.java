package com.torbedor.iReader.ui.fetcher;

/**
 * Whether the book can be read through a membership: vBuy 1 when it can be bought with one,
 * isVipUser and isVipBook as the server counts them; svip holds the same for the higher tier.
 */
public class VipBean {

    public int vBuy;
    public int isVipUser;
    public int isVipBook;
    public VipBean svip;
}
