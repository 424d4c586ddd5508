package com.torbedor.iReader.tools;

/** The string checks of StringUtil under the name some callers use. */
public class StringChecks extends StringUtil {
}
