package com.torbedor.iReader.View.box;

/**
 * One equal part of a bar that OnAliquotListener reports as clicked; its callers read nothing
 * from it.
 */
public class Aliquot {
}
