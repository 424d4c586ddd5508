package com.torbedor.iReader.Plug.Service;

/**
 * The document-feature service: a feature string computed from a text, for recognising a book
 * by its content.
 */
public interface IPlugDFService {

    String getFeatureStr(String text);

    /** Whether the feature text is taken from the end of the document rather than its start. */
    boolean getDocDirction();

    /** How many characters of the document the feature is computed from. */
    int getDocStrLen();
}
