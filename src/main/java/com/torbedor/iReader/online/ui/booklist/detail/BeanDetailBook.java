package com.torbedor.iReader.online.ui.booklist.detail;



public class BeanDetailBook extends AbsBeanDetail {
}
