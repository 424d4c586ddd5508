/*
 * Returns the supported file extensions as a list copied in order from FileExtFilters.EXTFILTER.
 * If that array has no entries, it returns code -1 with a null body and an error message.
 */
package com.torbedor.iReader.wifi.action;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.RequestContext;

import app.book.FileExtFilters;

import java.util.ArrayList;

/**
 * 当前APP支持的文件类型
 */
public class GetSupportType extends AbsAction {
    public GetSupportType() {
    }

    @Override
    public ActionResponse doAction(String pAction, RequestContext pContext) throws Exception {
        ActionResponse<ArrayList<String>> response = new ActionResponse<ArrayList<String>>();
        ArrayList<String> extFilter = new ArrayList<String>();
        for (int i = 0; i < FileExtFilters.EXTFILTER.length; i++) {
            extFilter.add(FileExtFilters.EXTFILTER[i]);
        }
        // extFilter is never null here, so only an empty EXTFILTER takes the error branch.
        if (extFilter == null || extFilter.size() == 0) {
            response.code = -1;
            response.body = null;
            response.msg = "未找到支持的文件类型";
        } else {
            response.code = this.code;
            response.body = extFilter;
            response.msg = this.statusMsg;
        }
        return response;
    }
}
