package com.torbedor.iReader.online.ui.booklist.detail;



public abstract class AbsActivityDetailLoadMore extends AbsActivityDetail {
}
