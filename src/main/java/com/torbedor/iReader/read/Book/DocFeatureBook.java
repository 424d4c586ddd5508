/*
 * Local book variant that feeds the recommendation loader with text features sampled from
 * chapters. It differs from its base by opening at `bookItem.mReadPosition` and by setting up
 * recommendations before inserting the cover pages.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.Plug.Service.DocFeature;
import com.torbedor.iReader.Plug.Service.IPlugDFService;
import com.torbedor.iReader.app.PATH;

import java.util.ArrayList;

public class DocFeatureBook extends BaseLocalBook {
    protected DocFeatureBook(String FileName) {
        super(FileName);
    }

    @Override
    public int getDefaultBookType() {
        return 1;
    }

    /**
     * Shared by all instances and created on first use.
     */
    private static IPlugDFService featureService;

    @Override
    public boolean openPosition() {
        if (core == null)
            return false;

        Book_Property property = core.getBookProperty();

        if (property != null) {
            bookItem.mAuthor = property.getBookAuthor();
            bookItem.mName = property.getBookName();
            bookItem.mBookID = property.getBookId();
            bookItem.mType = property.getBookType();
            DBAdapter.getInstance().updateBook(bookItem);
        }
        applyReadConfig();
        initBookRecommend();
        core.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        core.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        initHighlightTable();
        return core.openPosition(bookItem.mReadPosition, openByOnlineRead);
    }

    @Override
    protected final ArrayList<String> getRecommendFeatures() {
        if (featureService == null) {
            featureService = new DocFeature();
        }
        // `featureService` is assigned just above, so in practice the feature list is always
        // built.
        return featureService == null ? null : buildFeatureList();
    }

    private final ArrayList<String> buildFeatureList() {
        ArrayList<String> dataArray = new ArrayList<String>();
        int chapCount = core.getCatalogCount();
        // Beyond five chapters, it samples chapters 1, 2, 3 and the last two; with 8 chapters that
        // is 1, 2, 3, 6, 7, and chapter 0 is skipped. With one to five chapters every chapter is
        // sampled, and with none the list is empty.
        if (chapCount > 5) {
            dataArray.add(getFeatureString(1));
            dataArray.add(getFeatureString(2));
            dataArray.add(getFeatureString(3));
            int index = core.getCatalogCount() - 1;
            dataArray.add(getFeatureString(index - 1));
            dataArray.add(getFeatureString(index));
        } else if (chapCount > 0) {
            for (int i = 0, index = core.getCatalogCount() - 1; i <= index; i++) {
                dataArray.add(getFeatureString(i));
            }
        }
        return dataArray;
    }

    private final String getFeatureString(int chapIndex) {
        String featureDoc = null;
        if (featureService != null) {
            // Reads a service-sized string from the chapter, with the service's direction flag
            // inverted. A null read leaves a null entry in the list.
            String doc = core.readStringFromTxt(chapIndex,
                    featureService.getDocStrLen(), !featureService.getDocDirction());
            if (doc != null) {
                featureDoc = featureService.getFeatureStr(doc);
            }
        }
        return featureDoc;
    }
}
