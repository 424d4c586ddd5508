package com.torbedor.iReader.message.data;

import java.io.Serializable;

/**
 * Base of the beans the message list's view holders bind.
 */
public class BaseHolderBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
