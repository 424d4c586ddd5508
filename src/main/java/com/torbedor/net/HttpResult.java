/*
 * Pairs a response body string with its HTTP status code.
 */
package com.torbedor.net;

         public class HttpResult {

                public String data;

                public int statusCode;
        }
