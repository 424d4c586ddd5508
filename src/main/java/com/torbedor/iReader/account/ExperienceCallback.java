/*
 * Callback for a successful upload, a successful synch carrying its response, or an integer error
 * code.
 */
package com.torbedor.iReader.account;

public interface ExperienceCallback {
    void onExperError(int what);

    void onExperienceUploadSucess(ExperienceUploader euploader);

    void onExperienceSynchSucess(AccountExperienceResp result);
}
