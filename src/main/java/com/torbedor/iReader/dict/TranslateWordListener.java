package com.torbedor.iReader.dict;

/**
 * Receives a dictionary's translation of a word (see {@link DictApi#translateWord}); the
 * dictionary plugin that translates hands its results to it.
 */
public interface TranslateWordListener {
}
