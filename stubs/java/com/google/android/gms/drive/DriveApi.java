// Stand-in for play-services-drive DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveApi {

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    CreateFileActivityBuilder newCreateFileActivityBuilder();

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
