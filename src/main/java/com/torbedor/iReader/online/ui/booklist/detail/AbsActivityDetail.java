package com.torbedor.iReader.online.ui.booklist.detail;



public abstract class AbsActivityDetail extends com.torbedor.iReader.app.ui.ActivityBase {
}
